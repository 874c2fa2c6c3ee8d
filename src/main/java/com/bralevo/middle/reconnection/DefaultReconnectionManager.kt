/*
 * Drives recovery after the network drops: it shows the no-connection and cannot-connect dialogs,
 * rebuilds the socket link through Network and, when the user was logged in, logs in again through
 * UserService. A pending reconnect is kept as a Completable in reconnectCompletable and its live
 * subscription in subscription. onPause drops the subscription but keeps the Completable, so
 * resume can subscribe to it again. Success and failure both go through onReConnect and
 * onReconnectError, which clear the cached Completable and pass the outcome to the listener, the
 * dialogs and connectionSubject. needReLogin is captured before reconnecting and decides whether
 * rawReconnect adds the re-login step.
 */
package com.bralevo.middle.reconnection

import android.content.Context
import android.text.TextUtils
import androidx.fragment.app.FragmentManager
import com.akaita.java.rxjava2debug.RxJava2Debug
import com.bralevo.middle.Lobby
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.data.Repository
import com.bralevo.middle.network.Network
import com.bralevo.middle.userservice.UserService
import com.bralevo.unified.commons.AndroidUtils
import com.bralevo.unified.commons.ReconnectionManager.DialogAction
import com.bralevo.unified.commons.ReconnectionManager.ReconnectionListener
import com.bralevo.unified.utils.Logger
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Default implementation of unified functionality "reconnect". It tries to reconnect, and if fails - logout.
 */
class DefaultReconnectionManager(context: Context, lobby: Lobby, network: Network, userService: UserService,
                                 private val mRepository: Repository,
                                 middleLayer: MiddleLayer) : BaseReconnectionManager(context, lobby, network, userService, middleLayer) {

    /**
     * Emits false when the connection is lost or a reconnect is forced, and true after each
     * successful reconnect; as a PublishSubject it replays nothing, so a late observer sees only
     * later changes.
     */
    private val connectionSubject: PublishSubject<Boolean> = PublishSubject.create()
    private var subscription: Disposable? = null
    private var socketReconnectSubscription: Disposable? = null
    /**
     * Read by rawReconnect when it builds the chain, so it must be set before that point; it is
     * taken from isLoggedIn and cleared when the user closes the dialog.
     */
    private var needReLogin: Boolean = false
    private var reconnectCompletable: Completable? = null

    private val onReConnect = Action {
        // Cleared first so that a later Retry or resume builds a fresh chain instead of
        // subscribing again to one that has already completed.
        reconnectCompletable = null
        listener?.onReconnected()
        hideNoConnectionDialog()
        hideCannotConnectDialog()
        connectionSubject.onNext(true)
    }

    private val onReconnectError = object : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Logger.e(RxJava2Debug.getEnhancedStackTrace(throwable))
            // An empty or null message is logged as an empty string.
            Logger.e(TAG, if (TextUtils.isEmpty(throwable.message)) "" else throwable.message)
            reconnectCompletable = null
            listener?.onFailedToReconnect()
            // Only Ok is offered, and clicking it ends in logout through handleDialogClose.
            showCannotConnectDialog(DialogAction.Ok)
        }
    }

    override fun onResume(fragmentManager: FragmentManager, reconnectionListener: ReconnectionListener) {
        super.onResume(fragmentManager, reconnectionListener)

        resume()
    }

    private fun resume() {
        if (AndroidUtils.hasConnection(context)) {
            if (reconnectCompletable != null) { // if first method to init reconnection is from noNetwork
                // A chain built while offline waits on networkObservable and lost its subscription
                // in onPause; subscribing again restarts that same pending chain.
                subscription = reconnectCompletable!!.subscribe(onReConnect, onReconnectError)
            } else {
                // it might be that we were notified about disconnection but we were offline at that moment,
                // occasionally network became available and thus NoConnectionDialog became outdated.
                if (isNoConnectionDialogVisible()) {
                    reconnectCompletable = reconnect()
                    subscription = reconnectCompletable!!.subscribe(onReConnect, onReconnectError)
                }
            }
        } else {
            // No connection: remember whether a re-login will be needed once it is back
            if (!isNoConnectionDialogVisible()) {
                // Recorded only when the dialog is not already up, so a value captured earlier by
                // onNoConnectionEvent is not overwritten.
                needReLogin = mRepository.userInfo.isLoggedIn
            }
        }
        // Disposed first so that repeated resumes never leave two listeners on the socket
        // reconnect stream.
        if (socketReconnectSubscription != null && !socketReconnectSubscription!!.isDisposed) {
            socketReconnectSubscription!!.dispose()
        }
        socketReconnectSubscription = network.reconnectObservable
                .subscribe(Consumer {
                    needReLogin = mRepository.userInfo.isLoggedIn
                    if (needReLogin) {
                        // Pushing true releases any reconnect() chain that is waiting on
                        // networkObservable.filter; pushing false is filtered out there.
                        networkObservable.onNext(AndroidUtils.hasConnection(context))
                    }
                }, Consumer<Throwable> { Logger.e(it) })
    }

    override fun onPause() {
        super.onPause()

        if (subscription != null) {
            subscription!!.dispose()
            // Setting this to null matters, because the Retry branch starts a new subscription
            // only when subscription is null.
            subscription = null
        }
        if (socketReconnectSubscription != null) {
            socketReconnectSubscription!!.dispose()
            socketReconnectSubscription = null
        }
    }

    override fun onConnectionEvent() {
        // Dispose previous reconnecting, as it waits for network!
        if (subscription != null) {
            subscription!!.dispose()
        }

        reconnectCompletable = reconnect()
        subscription = reconnectCompletable!!.subscribe(onReConnect, onReconnectError)
    }

    override fun onNoConnectionEvent() {
        needReLogin = mRepository.userInfo.isLoggedIn
        connectionSubject.onNext(false)
        // Example: with offline mode on and the user logged out, this gives false || false, so no
        // dialog appears; with offline mode off, the dialog appears whenever it is not already
        // visible.
        if (isNoConnectionDialogVisible().not() && (needReLogin || mRepository.featureConfig.isOfflineModeEnabled.not())) {
            if (mRepository.featureConfig.isOfflineModeEnabled) {
                showNoConnectionDialog(DialogAction.Close, DialogAction.Retry)
            } else {
                showNoConnectionDialog(DialogAction.Retry)
            }
        }
    }

    override fun onReconnectionDialogButtonClicked(action: DialogAction) {
        when (action) {
            DialogAction.Ok, DialogAction.Close -> {
                // Cleared so that no later reconnect asks for a re-login after the user has chosen
                // to leave.
                needReLogin = false
                hideCannotConnectDialog()
                hideNoConnectionDialog()
                hideFingerprintDialog()
                handleDialogClose()
            }
            DialogAction.Retry -> {
                hideCannotConnectDialog()
                hideNoConnectionDialog()
                if (AndroidUtils.hasConnection(context)) {
                    // Connection is available, nothing to retry here
                } else {
                    if (mRepository.featureConfig.isOfflineModeEnabled) {
                        showNoConnectionDialog(DialogAction.Close, DialogAction.Retrying)
                    } else {
                        showNoConnectionDialog(DialogAction.Retrying)
                    }
                    // An existing subscription means a reconnect is already running, so Retry does
                    // not start a second one; a chain cached from an earlier attempt is reused.
                    if (subscription == null) {
                        if (reconnectCompletable == null) {
                            reconnectCompletable = reconnect()
                        }
                        subscription = reconnectCompletable!!.subscribe(onReConnect, onReconnectError)
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun forceReconnect() {
        // As in onNoConnectionEvent: a re-login is requested only when the user is logged in.
        needReLogin = mRepository.userInfo.isLoggedIn
        connectionSubject.onNext(false)
        // Unlike onNoConnectionEvent, this shows the dialog regardless of login state or offline
        // mode.
        if (!isNoConnectionDialogVisible()) {
            if (mRepository.featureConfig.isOfflineModeEnabled) {
                showNoConnectionDialog(DialogAction.Close, DialogAction.Retry)
            } else {
                showNoConnectionDialog(DialogAction.Retry)
            }
        }
        // Dispose previous reconnecting, as it waits for network!
        if (subscription != null) {
            subscription!!.dispose()
        }

        reconnectCompletable = reconnect()
        subscription = reconnectCompletable!!.subscribe(onReConnect, onReconnectError)
    }

    override fun observeConnection(): Observable<Boolean> {
        return connectionSubject
    }

    private fun handleDialogClose() {
        // Logs out before telling the listener, so the listener sees the user already logged out.
        userService.logout()
        listener!!.onReconnectionDialogClose()
    }

    private fun reconnect(): Completable {
        // When online, rawReconnect runs now and reads needReLogin at once; when offline, it runs
        // only after networkObservable emits true, so needReLogin is read at that later moment.
        return if (AndroidUtils.hasConnection(context)) {
            rawReconnect()
        } else {
            // Wait until the network becomes available, then reconnect
            networkObservable.filter { it }.flatMapCompletable { rawReconnect() }
        }
    }

    private fun rawReconnect(): Completable {
        // The 15-second timeout covers the whole chain, both the socket reconnect and the
        // re-login, and a timeout reaches onReconnectError like any other failure.
        return if (!needReLogin) {
            network.forceReconnect().timeout(15, TimeUnit.SECONDS)
        } else {
            network.forceReconnect().andThen(reLogin()).timeout(15, TimeUnit.SECONDS)
        }
    }

    private fun reLogin(): Completable {
        return userService.reLogin()
    }

    companion object {
        private val TAG = DefaultReconnectionManager::class.java.simpleName
    }
}
