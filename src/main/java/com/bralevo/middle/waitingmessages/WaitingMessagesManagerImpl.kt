/*
 * Queues messages fetched from UMS and toasters pushed by the server, and shows them one at a time
 * as dialogs on the resumed activity. A login event fetches the login, bonus and alert types, and
 * onBeforeLogout fetches the logout types. Each fetch cancels the previous one and clears the
 * queue. processQueue runs on onResume, after a dialog closes, and when new messages arrive. Each
 * arrival is posted to a main-thread or constructor-thread Handler before the queue is touched.
 */
package com.bralevo.middle.waitingmessages

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.akaita.java.rxjava2debug.RxJava2Debug
import com.bralevo.casino.gateway.game.messages.common.PlayerToasterDialogNotification
import com.bralevo.middle.Lobby
import com.bralevo.middle.network.Network
import com.bralevo.middle.ums.UmsService
import com.bralevo.middle.userservice.LoginState
import com.bralevo.middle.userservice.UserService
import com.bralevo.unified.commons.WaitingMessagesManager
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.commons.model.message.Message
import com.bralevo.unified.commons.model.message.ToasterWaitingMessage
import com.bralevo.unified.commons.model.message.WaitingMessage
import com.bralevo.unified.commons.model.message.WaitingMessageType
import com.bralevo.unified.utils.Logger
import io.reactivex.disposables.Disposable
import java.util.LinkedList
import java.util.Queue

class WaitingMessagesManagerImpl(
        network: Network,
        private val umsService: UmsService,
        private val userService: UserService,
        lobby: Lobby
) : WaitingMessagesManager {
    private val commonDialogs: CommonDialogs
    /**
     * Set only between onResume and onPause; while it is null nothing is shown and messages wait
     * in the queue.
     */
    private var activity: Activity? = null
    /**
     * Handler() binds to the looper of the thread that constructs this manager; dialog-closed
     * callbacks and pushed toasters go through it.
     */
    private val handler: Handler
    /**
     * Holds the latest UMS fetch so the next request can cancel it.
     */
    private var umsSubscription: Disposable? = null
    internal val messageQueue: Queue<Message>
    override fun onResume(activity: Activity) {
        this.activity = activity
        processQueue()
    }
    override fun onPause() {
        activity = null
    }
    override fun onAlertDialogClosed() {
        // Posted rather than called directly, so processQueue runs only after the current call has
        // returned.
        handler.post { processQueue() }
    }
    override fun onBeforeLogout() {
        requestWaitingMessages(false)
    }
    private fun subscribe() {
        // distinctUntilChanged stops a repeated LoggedIn state from fetching again; only a change
        // into LoggedIn requests messages.
        userService.loginEventObservable
                .map { loginEvent -> loginEvent.loginState }
                .distinctUntilChanged()
                .subscribe { loginState -> handleUserStateChange(loginState!!) }
    }
    private fun handleUserStateChange(loginState: LoginState) {
        if (loginState === LoginState.LoggedIn) {
            requestWaitingMessages(true)
        }
    }
    private fun requestWaitingMessages(isLoggedIn: Boolean) {
        // An older fetch still running is cancelled before the queue is cleared, so its results
        // are not mixed with the new request's.
        if (umsSubscription != null && !umsSubscription!!.isDisposed) {
            umsSubscription!!.dispose()
        }
        messageQueue.clear()
        // For example, after login the request asks for LOGIN, BONUS and ALERT; before logout it
        // asks for LOGOUT and BEFORE_LOGOUT.
        val types = if (isLoggedIn) LOG_IN_MESSAGE_TYPES else LOG_OUT_MESSAGE_TYPES
        umsSubscription = umsService.getWaitingMessages(*types)
                .subscribe({ messages: List<Message> -> Handler(Looper.getMainLooper()).post { messageQueue.addAll(messages)
                    processQueue() } }
                ) { throwable: Throwable ->
                    Logger.e(RxJava2Debug.getEnhancedStackTrace(throwable))
                    Logger.w(LOG_TAG, "Cannot get UMS pending messages", throwable)
                }
    }
    internal fun processQueue() {
        // A finishing activity gets no new dialog; the queue is left as it is.
        if (activity != null && activity!!.isFinishing) {
            return
        }
        // One message is shown at a time: nothing is polled while a dialog with FM_TAG is up. With
        // no activity nothing is polled; onResume shows the queue.
        if (!messageQueue.isEmpty() && activity != null && !commonDialogs.isDialogShown(activity!!, FM_TAG)) {
            // poll removes the head; an entry that is neither a WaitingMessage nor a
            // ToasterWaitingMessage is dropped without being shown.
            val current = messageQueue.poll()
            when (current) {
                is WaitingMessage -> {
                    processWaitingMessage(current)
                }
                is ToasterWaitingMessage -> {
                    showToasterMessage(current)
                }
            }
        }
    }
    private fun processWaitingMessage(message: WaitingMessage?) {
        // A null type and any type other than bonusConfirmation both end in the plain message
        // dialog.
        val type = message!!.type
        if (type == null) {
            showMessageDialog(message)
            return
        }
        when (type) {
            DIALOG_CONFIRMATION_BONUS -> {
                showBonusAcceptableDialog(message)
            }
            else -> {
                showMessageDialog(message)
            }
        }
    }
    private fun showToasterMessage(toasterWaitingMessage: ToasterWaitingMessage?) {
        activity?.let {
            commonDialogs.showToasterMessageDialog(it, toasterWaitingMessage!!.toasterWaitingMessages)
        }
    }
    private fun showMessageDialog(message: WaitingMessage?) {
        val extras = Bundle()
        extras.putParcelable(EXTRA_WAITING_MESSAGE, message)
        // A case-sensitive match, so "<html><body>Hi</body></html>" renders as HTML, while
        // "<HTML>" or plain text does not.
        val isHtml = message!!.message != null && (message.message!!.contains(DOCTYPE_HTML) || message.message!!.contains(HTML_TAG))
        activity?.let {
            // The FM_TAG tag is what processQueue checks to keep a second message from opening
            // over this one.
            commonDialogs.builder()
                    .message(message.message)
                    .requestId(5)
                    .html(isHtml)
                    .extras(extras)
                    .tag(FM_TAG)
                    .show(it)
        }
    }
    private fun showBonusAcceptableDialog(message: WaitingMessage?) {
        val bundle = Bundle()
        // The bundle carries the message id under EXTRA_DIALOG_ID and the whole message under
        // EXTRA_WAITING_MESSAGE.
        bundle.putString(EXTRA_DIALOG_ID, message!!.id)
        bundle.putParcelable(EXTRA_WAITING_MESSAGE, message)
        activity?.let {
            commonDialogs.showBonusMessageAcceptableDialog(it, FM_TAG, message.message, bundle)
        }

    }

    companion object {
        const val EXTRA_DIALOG_ID = "dialogId"
        const val EXTRA_WAITING_MESSAGE = "waitingMessage"
        private const val DIALOG_CONFIRMATION_BONUS = "bonusConfirmation"
        private const val FM_TAG = "WaitingMessageFragment"
        private const val LOG_TAG = "WaitingMessagesManager"
        private val LOG_IN_MESSAGE_TYPES = arrayOf(WaitingMessageType.LOGIN, WaitingMessageType.BONUS, WaitingMessageType.ALERT)
        private val LOG_OUT_MESSAGE_TYPES = arrayOf(WaitingMessageType.LOGOUT, WaitingMessageType.BEFORE_LOGOUT)
        private const val DOCTYPE_HTML = "DOCTYPE HTML PUBLIC"
        private const val HTML_TAG = "<html>"
    }
    init {
        commonDialogs = lobby.commonDialogs
        handler = Handler()
        messageQueue = LinkedList()
        subscribe()
        // On every re-subscribe event the login stream is subscribed again.
        network.getReSubscribeEventObservable().subscribe { subscribe() }
        // A toaster the server pushes joins the queue of the waiting ones.
        network.networkManager.registerEventHandler(PlayerToasterDialogNotification::class.java).subscribe { toaster ->
            toaster.data?.dialogInfoJson?.let { handler.post { messageQueue.add(ToasterWaitingMessage(it)); processQueue() } }
        }
    }
}
