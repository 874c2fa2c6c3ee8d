package com.bralevo.middle.reconnection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import com.bralevo.middle.Lobby
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.R
import com.bralevo.middle.network.Network
import com.bralevo.middle.userservice.UserService
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.ReconnectionManager
import com.bralevo.unified.commons.ReconnectionManager.DialogAction
import com.bralevo.unified.commons.ReconnectionManager.ReconnectionListener
import com.bralevo.unified.commons.dialogs.CommonDialogs
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Watches the device's connectivity while a screen is resumed and turns each change into
 * onConnectionEvent / onNoConnectionEvent; networkObservable carries every change. Shows the
 * reconnection dialogs in the resumed screen: no connection (request 1) and cannot connect
 * (request 2).
 */
abstract class BaseReconnectionManager(
    protected val context: Context,
    lobby: Lobby,
    protected val network: Network,
    protected val userService: UserService,
    protected val middleLayer: MiddleLayer
) : ReconnectionManager {

    private val commonDialogs: CommonDialogs = lobby.commonDialogs
    protected var listener: ReconnectionListener? = null
    /**
     * Emits only when the state changes: true when connected, false when not.
     */
    protected val networkObservable: Subject<Boolean> = PublishSubject.create()
    private var fragmentManager: FragmentManager? = null
    /**
     * The state at the last check; onResume sets it, so only real changes are reported.
     */
    private var connected = false
    private val mainHandler = Handler(Looper.getMainLooper())

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkConnection()
        }
    }

    override fun onResume(fragmentManager: FragmentManager, reconnectionListener: ReconnectionListener) {
        this.fragmentManager = fragmentManager
        listener = reconnectionListener
        // Read before registering, because registering delivers the current connectivity at once,
        // and with this value set that delivery is dropped as no change.
        connected = AndroidUtils.hasConnection(context)
        // CONNECTIVITY_ACTION is deprecated but still reaches receivers registered at run time.
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onPause() {
        // Must pair with onResume, because unregistering a receiver that isn't registered throws.
        context.unregisterReceiver(receiver)
        // While paused, dialog requests find no manager and are dropped, not queued.
        fragmentManager = null
    }

    /**
     * Reports a change of connectivity only, not every broadcast.
     */
    private fun checkConnection() {
        val hasConnection = AndroidUtils.hasConnection(context)
        if (hasConnection == connected) return
        connected = hasConnection
        networkObservable.onNext(hasConnection)
        if (hasConnection) onConnectionEvent() else onNoConnectionEvent()
    }

    protected abstract fun onConnectionEvent()

    protected abstract fun onNoConnectionEvent()

    protected fun showNoConnectionDialog(vararg actions: DialogAction) {
        // Hidden first, so a repeated call replaces the dialog and its buttons instead of stacking
        // a second one.
        hideNoConnectionDialog()
        showDialog(NO_CONNECTION_TAG, REQUEST_NO_CONNECTION, R.string.no_connection_message, actions)
    }

    protected fun hideNoConnectionDialog() = hide(NO_CONNECTION_TAG)

    protected fun showCannotConnectDialog(vararg actions: DialogAction) {
        hideCannotConnectDialog()
        showDialog(CANNOT_CONNECT_TAG, REQUEST_CANNOT_CONNECT, R.string.cannot_connect_message, actions)
    }

    protected fun hideCannotConnectDialog() = hide(CANNOT_CONNECT_TAG)

    protected fun hideFingerprintDialog() = hide(FINGERPRINT_TAG)

    protected fun isNoConnectionDialogVisible(): Boolean =
            fragmentManager?.findFragmentByTag(NO_CONNECTION_TAG) != null

    /**
     * Dialogs change on the main thread; a reconnect may finish on another.
     */
    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, so show and hide keep their call order.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun showDialog(tag: String, requestId: Int, message: Int, actions: Array<out DialogAction>) = onMain {
        val fm = fragmentManager ?: return@onMain
        // Showing after the state is saved would throw, so the dialog is skipped instead.
        if (fm.isStateSaved) return@onMain
        val builder = commonDialogs.builder().message(context.getString(message)).requestId(requestId).tag(tag)
        actions.forEach { builder.button(it.buttonId, context.getString(buttonText(it))) }
        builder.show(fm)
        // Runs the show now, so isNoConnectionDialogVisible sees the dialog right away.
        fm.executePendingTransactions()
    }

    private fun hide(tag: String) = onMain {
        val fm = fragmentManager ?: return@onMain
        commonDialogs.dismissDialog(fm, tag)
        // Pending transactions cannot be run once the state is saved.
        if (!fm.isStateSaved) fm.executePendingTransactions()
    }

    private fun buttonText(action: DialogAction): Int = when (action) {
        DialogAction.Retry -> R.string.dialog_retry
        DialogAction.Retrying -> R.string.dialog_retrying
        DialogAction.Close -> R.string.dialog_close
        DialogAction.Ok -> R.string.dialog_ok
    }

    companion object {
        const val REQUEST_NO_CONNECTION = 1
        const val REQUEST_CANNOT_CONNECT = 2
        const val FINGERPRINT_TAG = "FingerprintDialog"
        private const val NO_CONNECTION_TAG = "NoConnectionDialog"
        private const val CANNOT_CONNECT_TAG = "CannotConnectDialog"
    }
}
