package com.bralevo.unified.dialogs.fingerprint

import android.app.Dialog
import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.CancellationSignal
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.bralevo.middle.userservice.LoginState
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.login.AfterLoginAction
import com.bralevo.unified.login.BaseLoginContract
import com.bralevo.unified.login.runOn
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The login offered to a user who logs in with a fingerprint: the device's sensor reads it, and a
 * read fingerprint logs the saved user in with the saved login cookies; the login button or a
 * failed read goes to the standard login (the activity's BaseLoginContract.Navigator). Once logged
 * in, the after-login action runs, or the login closes as a login screen does.
 */
object FingerprintDialogs {
    /**
     * Fragment tag. It is also used to stop a second dialog from opening while one is shown.
     */
    private const val TAG = "commonLoginDialog"
    private const val ARG_ACTION = "afterLoginAction"
    private const val ARG_SKIP_RETURN = "skipReturnToMainScreen"

    @JvmStatic
    fun showCommonLoginDialog(afterLoginAction: AfterLoginAction, skipReturnToMainScreen: Boolean, fragmentManager: FragmentManager) {
        // A call made while the dialog is already added is ignored, so only one fingerprint read
        // runs.
        if (fragmentManager.findFragmentByTag(TAG) != null) {
            return
        }
        CommonLoginDialogFragment().apply {
            arguments = Bundle().apply {
                // The after-login action is Serializable, so it survives the fragment's recreation
                // with the arguments.
                putSerializable(ARG_ACTION, afterLoginAction)
                putBoolean(ARG_SKIP_RETURN, skipReturnToMainScreen)
            }
        }.show(fragmentManager, TAG)
    }

    class CommonLoginDialogFragment : DialogFragment() {
        /**
         * The signal for the running read. onPause cancels it.
         */
        private var cancellation: CancellationSignal? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                .setMessage(I18N.get("LOBBY_POPUP_FINGERPRINT_LOGIN_MESSAGE"))
                .setNegativeButton(I18N.get("LOBBY_BUTTON_LOGIN")) { _, _ -> standardLogin() }
                .create()

        /**
         * A new read starts each time the dialog comes to the front, because onPause cancels the
         * previous one.
         */
        override fun onResume() {
            super.onResume()
            // as? yields null when the device has no fingerprint service. The !! below then throws
            // a NullPointerException, and the catch turns it into the standard login.
            val manager = requireContext().getSystemService(Context.FINGERPRINT_SERVICE) as? FingerprintManager
            val signal = CancellationSignal()
            cancellation = signal
            try {
                manager!!.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                        fingerprintLogin()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                        // CANCELED also arrives when onPause cancels the read. That is no failure,
                        // so the dialog stays. Any other error goes to the standard login.
                        if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                            standardLogin()
                        }
                    }
                }, null)
            } catch (e: RuntimeException) {
                // No sensor, or no leave to use it.
                standardLogin()
            }
        }

        override fun onPause() {
            // Cancelled before super so the sensor is released while the dialog is not in front.
            cancellation?.cancel()
            super.onPause()
        }

        /**
         * Closes the dialog and hands over to the activity's standard login. This does nothing
         * more if the activity is not a Navigator.
         */
        private fun standardLogin() {
            // Read before the dismiss, so the navigator is still held once the fragment detaches.
            val navigator = activity as? BaseLoginContract.Navigator
            // Allowing state loss lets this run from sensor callbacks that arrive after the state
            // is saved.
            dismissAllowingStateLoss()
            navigator?.onFingerprintError()
        }

        private fun fingerprintLogin() {
            // A read that ends after the fragment left its activity does nothing.
            val activity = activity ?: return
            val middleLayer = (activity.application as LobbyApplication).middleLayer
            // Without a saved login name, there is no one to log in, so the standard login
            // follows.
            val userName = middleLayer.fingerprintLogin.loginName() ?: return standardLogin()
            // Read before the dismiss, while the arguments are certainly available.
            val action = requireArguments().getSerializable(ARG_ACTION)
            val skipReturn = requireArguments().getBoolean(ARG_SKIP_RETURN)
            dismissAllowingStateLoss()
            // Subscribed before the login starts so its result is not missed. Only the first
            // settled state counts. Any state other than LoggedIn ends the wait silently.
            middleLayer.userService.loginEventObservable
                .filter { it.loginState != LoginState.Loading }
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event ->
                    if (event.loginState != LoginState.LoggedIn) {
                        return@subscribe
                    }
                    // This is the activity captured above, not the fragment's, which is gone after
                    // the dismiss.
                    val navigator = activity as? BaseLoginContract.Navigator ?: return@subscribe
                    // When runOn returns false, the login closes as a login screen does, passing
                    // skipReturn on.
                    if (!(action as? AfterLoginAction).runOn(navigator)) navigator.closeLoginScreen(skipReturn)
                }
            middleLayer.userService.loginWithCookies(userName, emptyMap())
        }
    }
}
