package com.bralevo.unified.login.nativelogin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.bralevo.middle.userservice.LoginEvent
import com.bralevo.middle.userservice.LoginState
import com.bralevo.unified.R
import com.bralevo.unified.commons.dialogs.AlertButtonListener
import com.bralevo.unified.commons.dialogs.CommonDialogFragment
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.header.HeaderFragment
import com.bralevo.unified.header.HeaderPresenter
import com.bralevo.unified.login.AfterLoginAction
import com.bralevo.unified.login.BaseLoginContract
import com.bralevo.unified.login.runOn
import com.bralevo.unified.login.answerTerms
import com.bralevo.unified.login.showLoginAlert
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The app's own login screen: user name, password and a login button. The terms dialog and errors
 * are shown over it. Once logged in the credentials are saved for the fingerprint login when it
 * wants them, its offer shows when it is due, the screen closes and the action that waited for the
 * login runs.
 */
class LoginFragment : HeaderFragment<HeaderPresenter<LoginFragment, BaseLoginContract.Navigator>, BaseLoginContract.Navigator>(),
        AlertButtonListener {

    private val disposables = CompositeDisposable()

    override fun createPresenter(savedInstanceState: Bundle?) = HeaderPresenter(this, navigator)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_native_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val userName = view.findViewById<EditText>(R.id.login_user_name)
        val password = view.findViewById<EditText>(R.id.login_password)
        userName.hint = I18N.get("LOBBY_LOGIN_USERNAME_HINT")
        password.hint = I18N.get("LOBBY_LOGIN_PASSWORD_HINT")
        view.findViewById<Button>(R.id.login_button).apply {
            text = I18N.get("LOBBY_BUTTON_LOGIN")
            setOnClickListener {
                middle.userService.login(userName.text.toString(), password.text.toString(), emptyMap())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        disposables.add(middle.userService.loginEventObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onLoginEvent(it) }, { it.printStackTrace() }))
    }

    private fun onLoginEvent(event: LoginEvent) {
        // Every other state goes to showLoginAlert, which shows nothing for states it has no alert
        // for.
        if (event.loginState != LoginState.LoggedIn) return showLoginAlert(event, ALERT_TERMS, ALERT_ERROR)
        // The fields are read when the event arrives, not when the button was clicked.
        val login = requireViewById<EditText>(R.id.login_user_name).text.toString()
        val password = requireViewById<EditText>(R.id.login_password).text.toString()
        val fingerprint = middle.fingerprintLogin
        // A lambda so that the offer's Yes can save again once fingerprint login is on, when
        // shouldSaveCredentials may answer differently.
        val saveCredentials = { if (fingerprint.shouldSaveCredentials()) fingerprint.saveCredentials(login, password) }
        saveCredentials()
        // The offer is shown on the activity, so it outlives this screen, which closes next.
        if (fingerprint.shouldOfferFingerprint()) offerFingerprint(saveCredentials)
        val navigator = navigator ?: return
        // false: the return to the main screen is not skipped.
        navigator.closeLoginScreen(false)
        (arguments?.getSerializable(AFTER_LOGIN_ACTION) as? AfterLoginAction).runOn(navigator)
    }

    /** Fingerprint login, over the activity: Yes turns it on and saves the credentials, Later counts a "not now". */
    private fun offerFingerprint(saveCredentials: () -> Unit) {
        val activity = requireActivity()
        val fingerprint = middle.fingerprintLogin
        // Recorded as shown before the dialog appears.
        middle.settings.isFingerprintOfferDialogShown = true
        // Registered on the activity's fragment manager with the activity as owner, so the answer
        // still arrives after this fragment is gone; it must be set before show.
        activity.supportFragmentManager.setFragmentResultListener(FINGERPRINT_OFFER, activity) { _, result ->
            if (result.getInt(CommonDialogFragment.RESULT_BUTTON) == CommonDialogs.BUTTON_POSITIVE) {
                fingerprint.setFingerprintEnabled(true)
                saveCredentials()
            } else {
                // Any answer other than Yes counts as "not now".
                fingerprint.onFingerprintNotNowAnswered()
            }
        }
        middle.lobby.commonDialogs.builder().message(I18N.get("LOBBY_MENU_FINGERPRINT_LOGIN"))
                .button(CommonDialogs.BUTTON_POSITIVE, I18N.get("LOBBY_POPUP_YES"))
                .button(CommonDialogs.BUTTON_DECLINE, I18N.get("LOBBY_POPUP_LATER"))
                .resultKey(FINGERPRINT_OFFER)
                .show(activity)
    }

    /** The terms dialog's answer: accepted, the login goes on; declined, the player stays logged out. */
    override fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?) {
        // Error alerts need nothing here; the screen stays open for another try.
        if (requestId == ALERT_TERMS) middle.userService.answerTerms(buttonType)
    }

    override fun onStop() {
        super.onStop()
        disposables.clear()
    }

    class Builder : HeaderFragment.Builder<LoginFragment>() {
        override fun createFragment() = LoginFragment()
    }

    companion object {
        private const val AFTER_LOGIN_ACTION = "afterLoginAction"
        private const val FINGERPRINT_OFFER = "fingerprintOffer"
        private const val ALERT_TERMS = 18
        private const val ALERT_ERROR = 19

        @JvmStatic
        fun builder() = Builder()

        /** The login screen of a brand without web login, without the header's search and login buttons. */
        @JvmStatic
        fun newInstance(afterLoginAction: AfterLoginAction): LoginFragment = builder().noSearch().noLoginButton().build().apply {
            // build() must give the fragment an arguments bundle, or requireArguments throws.
            requireArguments().putSerializable(AFTER_LOGIN_ACTION, afterLoginAction)
        }
    }
}
