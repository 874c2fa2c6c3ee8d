package com.bralevo.unified.externalpage

import com.bralevo.unified.commons.webkit.Htcmd
import com.bralevo.unified.commons.webkit.HtcmdCommandHandler
import com.bralevo.unified.commons.webkit.HtcmdConstants

/** "registrationCompleted": the user registered without being logged in; back to the lobby's login. */
class RegistrationCompletedHandler(private val navigator: ExternalPageContract.Navigator) : HtcmdCommandHandler {
    /**
     * The main screen comes first so the login opens on top of it.
     */
    override fun onCommand(htcmd: Htcmd) {
        navigator.goToMainScreen()
        navigator.showLogin()
    }
}

/** "launchApp": starts the app again from its splash screen. */
class LaunchAppHandler(private val navigator: ExternalPageContract.Navigator) : HtcmdCommandHandler {
    override fun onCommand(htcmd: Htcmd) {
        // false: the app starts again without checking for the maintenance page.
        navigator.launchApp(false)
    }
}

/** "changeTitle": the page names the screen. */
class ChangeTitleHandler(private val view: ExternalPageContract.View) : HtcmdCommandHandler {
    override fun onCommand(htcmd: Htcmd) {
        // The title parameter wins. Without one, the command's data is the title.
        view.setTitle(htcmd.get<String>(HtcmdConstants.PARAM_TITLE) ?: htcmd.data)
    }
}

/**
 * "openWebPage": the URL opens in this page, or in the browser when its target is a new window or
 * the outside.
 */
class OpenWebPageHandler(
        private val presenter: ExternalPageContract.Presenter,
        private val view: ExternalPageContract.View
) : HtcmdCommandHandler {
    override fun onCommand(htcmd: Htcmd) {
        // The URL parameter wins over the data. A command with neither does nothing.
        val url = htcmd.get<String>(HtcmdConstants.PARAM_URL) ?: htcmd.data ?: return
        // Any target other than these three, or none, loads the URL in this view.
        when (htcmd.get<String>(HtcmdConstants.PARAM_TARGET)) {
            HtcmdConstants.PARAM_BLANK, HtcmdConstants.PARAM_NEW_WINDOW, HtcmdConstants.PARAM_EXTERNAL ->
                presenter.onOpenUrlInNewWindow(url)
            else -> view.loadUrl(url)
        }
    }
}
