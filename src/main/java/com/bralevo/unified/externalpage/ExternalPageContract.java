package com.bralevo.unified.externalpage;

import android.app.Activity;
import android.os.Bundle;

import com.bralevo.unified.commons.model.GameInfo;
import com.bralevo.unified.commons.webkit.Htcmd;
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler;
import com.bralevo.unified.header.HeaderNavigator;
import com.bralevo.unified.login.AfterLoginAction;

/**
 * The in-app web page: the page's view, its presenter, the model that finds its URL and keeps the
 * page's login command, and the screens it opens.
 */
public interface ExternalPageContract {

    /**
     * What the presenter drives on the page's screen.
     */
    interface View {
        boolean loadUrl(String url);

        void reload();

        void stopLoading();

        void goBack();

        void goForward();

        void evaluateJavascript(String script);

        String getShownUrl();

        Activity getActivity();

        void setTitle(String title);

        void showProgressView();

        void hideProgressView();

        /** Mode 1: close and retry; 2: close and ok; 4: ok that closes. */
        void showRetryDialog(String message, int mode);

        void showServerTime(long time);

        void showTermsAndConditions(String data);

        boolean shouldLogoutAfterLostConnection();

        void startFacebookRegistration(FacebookRegCallBack callBack, Activity activity);
    }

    /**
     * Calls from the page's web view, its commands and the screen's buttons.
     */
    interface Presenter {
        void openGame(String gameId);

        void onCloseKRiseScreen();

        void onOpenUrlInNewWindow(String url);

        void facebookRegistration(Activity activity);

        void requestServerTime();

        boolean onSystemBackButtonPressed();

        void onBackNavigation();

        void onForwardNavigation();

        void onPageTimeout();

        /**
         * The web view's question whether the presenter takes over loading this URL.
         */
        boolean shouldOverrideUrlLoading(String url);

        void onPageStarted(String url);

        void onPageFinished();

        void onWebViewError();

        void onDownloadStarted(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

        void onCloseClicked();

        void onRetryClicked();

        void onOkClicked();

        void acceptTermsAndConditions(boolean accept);
    }

    /**
     * Held for one page. The back URL and the login command live only as long as the model.
     */
    interface Model {
        /** The page's URL: the one given, or the brand's URL for the URL id. */
        rx.Observable<String> getUrl();

        String getUrlId();

        /**
         * Null until the presenter sets it.
         */
        String getBackUrl();

        void setBackUrl(String backUrl);

        GameInfo getCurrentGame();

        /**
         * True only when the query carries openCashierAfterSignUp as true.
         */
        boolean isOpenCashierAfterSignUp();

        /**
         * True only for the deposit URL id when the brand's cashier is external.
         */
        boolean openInExternalBrowser();

        void storeLastLoginCommand(Htcmd htcmd);

        Htcmd lastLoginCommand();

        void stayOnPageAfterLogin(boolean stay);

        /**
         * True until set otherwise.
         */
        boolean stayOnPageAfterLogin();

        /**
         * The handler receives the page's commands with this name, through the page's web view
         * client.
         */
        void registerHtcmdCommandHandler(String commandName, HtcmdCommandHandler commandHandler);

        void unregisterHtcmdCommandHandler(HtcmdCommandHandler handler);
    }

    /**
     * The screens the page opens, besides the header's own.
     */
    interface Navigator extends HeaderNavigator {
        void closeCurrentScreen();

        void openUrlInBrowser(String url);

        void goToMainScreen();

        void handleWebViewScheme(String url);

        void showStandardLogin(AfterLoginAction afterLoginAction);

        /**
         * Logs in with the page's credentials or tokens. The extras go with the login.
         */
        void showAutoLogin(String username, String password, String temptoken, String externalToken, Bundle extras);

        void navigateToForceUpdateScreen();

        /**
         * Starts the app again. The flag says whether the maintenance page is checked first.
         */
        void launchApp(boolean checkMaintenancePage);
    }
}
