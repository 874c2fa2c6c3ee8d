package com.bralevo.middle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.bralevo.gameplatform.GameLaunchMode;
import com.bralevo.gameplatform.NCGamePlatform;
import com.bralevo.gameplatform.overlay.view.game.GameRegulationsPanel;
import com.bralevo.gameplatform.overlay.view.game.IClockWidget;
import com.bralevo.gameplatform.overlay.view.game.IGameRegulationsPanel;
import com.bralevo.gameplatform.overlay.view.game.IRegulationButton;
import com.bralevo.gameplatform.overlay.view.game.NetLossCoolDownFragment;
import com.bralevo.gameplatform.overlay.view.game.RegulationButton;
import com.bralevo.nativeclient.view.ClockWidget;
import com.bralevo.unified.commons.GamesLobbyInterface;
import com.bralevo.unified.commons.analytics.SimpleTracker;
import com.bralevo.unified.commons.dialogs.CommonDialogs;
import com.bralevo.unified.commons.game.LaunchGameParams;
import com.bralevo.unified.commons.game.user.UserGameService;
import com.bralevo.unified.commons.model.GameEngine;
import com.bralevo.unified.commons.model.LicenseeSettings;
import com.bralevo.unified.commons.model.LobbyGameInfo;
import com.bralevo.unified.commons.model.RegulationType;
import com.bralevo.unified.commons.model.UserInfo;
import com.bralevo.unified.commons.utils.rx.RxBridge;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Single;

/**
 * The lobby as the middle layer's services and the games see it: its dialogs, and, once the
 * middle layer is attached, the player, the play mode, the URLs, the regulation settings and the
 * parts it puts over the games.
 */
public class Lobby implements GamesLobbyInterface {
    private static final String LOGIN_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final CommonDialogs commonDialogs;
    /**
     * Synchronized so that adds and lookups from different threads don't race. It is kept only in
     * memory, so a removal lasts for this Lobby's lifetime.
     */
    private final Set<String> removedGames = Collections.synchronizedSet(new HashSet<String>());
    private Context context;
    private MiddleLayer middleLayer;
    /**
     * Volatile because the balance subscription writes it while getBalance may read it on another
     * thread.
     */
    private volatile long balance;

    public Lobby(CommonDialogs commonDialogs) {
        this.commonDialogs = commonDialogs;
    }

    /**
     * Joins the lobby to the app's services; the middle layer calls it once they exist.
     */
    public void attach(Context context, MiddleLayer middleLayer) {
        // The application context is kept so that the lobby never holds on to an activity.
        this.context = context.getApplicationContext();
        this.middleLayer = middleLayer;
        // An error on the stream leaves the last known balance in place, which is 0 if none has
        // arrived.
        middleLayer.getUserService().getGameBalanceStateObservable().subscribe(state -> balance = state.getBalance(), error -> { });
    }

    public CommonDialogs getCommonDialogs() {
        return commonDialogs;
    }

    @Override
    public boolean isSoundEnabled() {
        // Every method that goes through middleLayer needs attach to have run first; before that,
        // middleLayer is null.
        return middleLayer.getSettings().isSoundEnabled();
    }

    @Override
    public boolean isWhiteLabelBuild() {
        return false;
    }

    @Override
    public boolean isRealMode() {
        return getUserGameService().isRealMode();
    }

    @Override
    public void setRealMode(boolean realMode) {
        getUserGameService().setRealMode(realMode);
    }

    @Override
    public boolean isDemoModeLoggedInEnabled() {
        return middleLayer.getRepository().getFeatureConfig().isDemoModeEnabled();
    }

    @Override
    public UserInfo getUserInfo() {
        return middleLayer.getRepository().getUserInfo();
    }

    @Override
    public String getUserName() {
        return getUserInfo().getLoginCredentials().getUserName();
    }

    @Override
    public UserGameService getUserGameService() {
        return middleLayer.getUserGameService();
    }

    @Override
    public void logout() {
        middleLayer.getUserService().logout();
    }

    @Override
    public SimpleTracker getAnalytics() {
        return middleLayer.getAnalytics();
    }

    @Override
    public LicenseeSettings getLicenseeSettings() {
        return middleLayer.getRepository().getLicenseeSettings();
    }

    @Override
    public RegulationType getRegulationType() {
        return middleLayer.getRepository().getRegulationConfig().getType();
    }

    @Override
    public GameLaunchMode getGameLaunchMode() {
        // Play is real only when real mode is set and the user is logged in; a logged-out user in
        // real mode gets FUN_MODE.
        return isRealMode() && getUserInfo().isLoggedIn() ? GameLaunchMode.REAL_MODE : GameLaunchMode.FUN_MODE;
    }

    /**
     * The URL of the type from the URL list (or the given URL), its game placeholders filled; an
     * overridden placeholder is first written in the URL in place of the default one.
     */
    @Override
    public Single<String> getUrl(String urlType, String gameId, String tableId, String networkId,
                                 String physicalTableId, Map<String, String> overriddenPlaceholders) {
        // game_code is always set, and each of the other placeholders is added only when its value
        // is non-null.
        Map<String, String> params = new HashMap<>();
        params.put("game_code", gameId);
        if (tableId != null) params.put("table_id", tableId);
        if (networkId != null) params.put("network_id", networkId);
        if (physicalTableId != null) params.put("physical_table_id", physicalTableId);
        // A urlType that starts with "http", in any letter case, is used as the template itself,
        // and the URL list is not consulted.
        io.reactivex.Single<String> template = urlType.toLowerCase(Locale.US).startsWith("http")
                ? io.reactivex.Single.just(urlType) : middleLayer.getGetUrls().getUrl(urlType);
        return RxBridge.create(template.flatMap(url -> {
            // An override replaces both the "[key]" and "{key}" forms before processUrl runs. So,
            // for example, overriding game_code wins over the default game_code param.
            for (Map.Entry<String, String> placeholder : overriddenPlaceholders.entrySet()) {
                url = url.replace("[" + placeholder.getKey() + "]", placeholder.getValue())
                        .replace("{" + placeholder.getKey() + "}", placeholder.getValue());
            }
            return middleLayer.getUrlTemplate().processUrl(urlType, url, params);
        }));
    }

    @Override
    public Single<String> getUrl(String urlType, String gameId) {
        return getUrl(urlType, gameId, null, null, null, Collections.<String, String>emptyMap());
    }

    /**
     * The installed native games: they can run beside others.
     */
    @Override
    public List<LobbyGameInfo> getMultipleGames() {
        List<LobbyGameInfo> games = new ArrayList<>();
        // This blocks the calling thread until the list of downloaded games is ready.
        for (String gameId : NCGamePlatform.get().getDownloadedGames().toBlocking().value()) {
            // Each entry uses the game code as both its id and its name, and every entry is an NGM
            // game.
            if (!removedGames.contains(gameId)) games.add(new LobbyGameInfo(gameId, gameId, GameEngine.NGM));
        }
        return games;
    }

    @Override
    public boolean isGameExists(String gameId, boolean onlyAvailable) {
        // A removed game counts only when onlyAvailable is false and the games repository still
        // has it.
        return !(onlyAvailable && removedGames.contains(gameId)) && middleLayer.getGamesRepository().getGame(gameId) != null;
    }

    @Override
    public boolean isGameInstalled(String gameId, LaunchGameParams launchGameParams) {
        // A removed game never counts as installed, even when it is on disk or in the repository.
        return !removedGames.contains(gameId)
                && (NCGamePlatform.get().getDownloadedGames().toBlocking().value().contains(gameId) || isGameExists(gameId, true));
    }

    @Override
    public void removeGame(String gameId) {
        removedGames.add(gameId);
    }

    @Override
    public String getLanguage(boolean forUrl) {
        return middleLayer.getLanguageManager().getLanguageForUrlTemplate(context);
    }

    // Clock and timers

    @Override
    public boolean isClockEnable() {
        return getLicenseeSettings().isGameClockEnable();
    }

    @Override
    public boolean isInGameClockEnabled() {
        // This reads the same licensee setting as isClockEnable.
        return getLicenseeSettings().isGameClockEnable();
    }

    @Override
    public boolean isLoginTimerEnabled() {
        return getRegulationType().isInGameLoggedInUserSessionTimerEnabled();
    }

    @Override
    public String getUserSessionTimerFormat() {
        // Both timers use the regulation's one time format.
        return getRegulationType().getTimeFormat();
    }

    @Override
    public String getGameSessionTimerFormat() {
        return getRegulationType().getTimeFormat();
    }

    @Override
    public IClockWidget getClockWidget(Context context) {
        return new ClockWidget(context);
    }

    @Override
    public boolean isServerTimeEnabled() {
        return middleLayer.getSettings().isServerTimeEnabled();
    }

    @Override
    public boolean hasServerTimeSetting() {
        return getLicenseeSettings().isServerTimeEnabled();
    }

    /**
     * The login time of the session, or now when it is unknown.
     */
    @Override
    public long getSessionStartTime() {
        String loginTime = getUserInfo().getLoginCredentials().getLoginTime();
        // An empty or null login time falls through to now.
        if (!TextUtils.isEmpty(loginTime)) {
            try {
                // The time is parsed in the device's default time zone, and Locale.UK fixes the
                // digits and separators to the "yyyy-MM-dd HH:mm:ss" pattern.
                return new SimpleDateFormat(LOGIN_TIME_FORMAT, Locale.UK).parse(loginTime).getTime();
            } catch (ParseException ignored) {
                // the session starts now
            }
        }
        return System.currentTimeMillis();
    }

    @Override
    public Observable<Long> getServerTimeOffset() {
        return RxBridge.create(middleLayer.getUmsService().getServerTimeOffset()).toObservable();
    }

    // Native game bars

    @Override
    public IRegulationButton getRegulationButton(FrameLayout container) {
        return new RegulationButton(container.getContext());
    }

    @Override
    public IGameRegulationsPanel getGameRegulationsPanel(Context context) {
        return new GameRegulationsPanel(context);
    }

    @Override
    public void showNetLossCoolDownPanel(int containerId, FragmentManager fragmentManager) {
        // Replaced rather than added, so a second call leaves one panel. commitAllowingStateLoss
        // lets this run after the state is saved, at the price of losing the change if the state
        // is restored.
        fragmentManager.beginTransaction()
                .replace(containerId, new NetLossCoolDownFragment(), NetLossCoolDownFragment.TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public String formatMoney(long amount) {
        return middleLayer.getUserService().formatMoney(amount);
    }

    @Override
    public long getBalance() {
        // Returns the last value from the balance stream, which is 0 until the first value
        // arrives.
        return balance;
    }

    @Override
    public String getCurrencySign() {
        String currency = getUserInfo().getBalanceInfo().getCurrencyId();
        // Currency.getInstance throws IllegalArgumentException for a code it doesn't know. The
        // symbol is the one for the device's default locale.
        return TextUtils.isEmpty(currency) ? "" : Currency.getInstance(currency).getSymbol();
    }

    @Override
    public String getVersionLabel(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Returns "" when the package has no version name or can't be found.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public boolean isCheatsEnabled(Context context) {
        // Cheats are on only for a debuggable build.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The extras of the lobby screen that opens an in-app page: its URL, title and query. */
    public static final String EXTRA_PAGE_URL = "pageUrl";
    /**
     * MainActivity reads these keys, so renaming one means changing both sides.
     */
    public static final String EXTRA_PAGE_TITLE = "pageTitle";
    public static final String EXTRA_PAGE_QUERY = "pageQuery";
    public static final String EXTRA_PAGE_NEW_WINDOW_IN_BROWSER = "pageNewWindowInBrowser";
    public static final String EXTRA_PAGE_FROM_GAME = "pageFromGame";

    /**
     * Opens the in-app page in a lobby screen (MainActivity) of its own.
     */
    public void openUrl(Context context, com.bralevo.unified.commons.webkit.ExternalPageParams pageParams) {
        // pageIntent adds FLAG_ACTIVITY_NEW_TASK when the context is not an activity.
        context.startActivity(pageIntent(context, pageParams));
    }

    /**
     * Opens a page that a game asks for: the lobby screen shows it in place of its clock bar, with
     * the page's own clock.
     */
    public void openGamePage(Context context, String title, String url) {
        // EXTRA_PAGE_FROM_GAME marks the page as one opened by a game.
        context.startActivity(pageIntent(context, new com.bralevo.unified.commons.webkit.ExternalPageParams(url, title, false, false, true, false, null))
                .putExtra(EXTRA_PAGE_FROM_GAME, true));
    }

    private android.content.Intent pageIntent(Context context, com.bralevo.unified.commons.webkit.ExternalPageParams pageParams) {
        // The screen is named by a string, so renaming MainActivity breaks this only when it runs.
        android.content.Intent intent = new android.content.Intent()
                .setClassName(context, "com.bralevo.unified.MainActivity")
                .putExtra(EXTRA_PAGE_URL, pageParams.getUrl())
                .putExtra(EXTRA_PAGE_TITLE, pageParams.getTitle())
                .putExtra(EXTRA_PAGE_QUERY, pageParams.getUrlParams())
                .putExtra(EXTRA_PAGE_NEW_WINDOW_IN_BROWSER, pageParams.getOpenNewWindowUrlsInExternalBrowser());
        if (!(context instanceof android.app.Activity)) {
            // Android needs a new task to start an activity from a context that is not an
            // activity, such as the application context.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public void openUrl(Context context, String title, String url, android.os.Bundle extras) {
        openUrl(context, new com.bralevo.unified.commons.webkit.ExternalPageParams(url, title, false, false, true, false, extras));
    }

    /**
     * Opens the page of a URL id of the URL service.
     */
    public void openImsPage(Context context, String title, String urlId) {
        // If the URL lookup fails, the stack trace is printed and no page opens.
        middleLayer.getGetUrls().getUrl(urlId).subscribe(url -> openUrl(context, title, url, new android.os.Bundle()),
                Throwable::printStackTrace);
    }
}
