/*
 * Runs server-driven geolocation checks while a user is logged in and the regulation config
 * enables them. A check fetches the device location and sends it through UserService. The reply
 * either schedules the next check from the returned interval, or drives a VelveTecClient to
 * produce a geo packet that is sent back with the server's transaction id. Activity lifecycle
 * calls supply the Activity that the client and dialogs need, and they cancel pending timers and
 * checks on pause; logout also cancels them and disables the helper. checkSilent runs a check when
 * it is due or forced, and turns failures into a lobby redirect or a location dialog whose
 * Completable is settled later through setDialogResult.
 */
package com.bralevo.middle.features.velvetec

import android.app.Activity
import com.bralevo.middle.data.Repository
import com.bralevo.middle.location.LocationHelper
import com.bralevo.middle.network.NetworkImpl
import com.bralevo.middle.userservice.UserService
import com.bralevo.middle.userservice.pas.messages.VelvetecResponseMessage
import com.bralevo.ums.gateway.authentication.messages.UMSGW_StartWindowSessionResponse
import com.bralevo.unified.commons.dialogs.CommonDialogs
import com.bralevo.unified.multiple.MultipleGamesActivity
import com.bralevo.unified.commons.localization.I18N
import com.velvetec.client.VelveTecClient
import com.velvetec.client.VelveTecClientDeviceConfigListener
import com.velvetec.client.VelveTecClientListener
import com.velvetec.client.IVelveTecClient
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class VelveTecHelper(private val userService: UserService,
                      private val repository: Repository,
                      private val commonDialogs: CommonDialogs,
                      private val locationHelper: LocationHelper,
                      private val network: NetworkImpl) {

    /**
     * Holds the Activity between onResume and onPause and is null otherwise; the timer skips its
     * check and the dialogs are not shown without it.
     */
    private var lastActivity: Activity? = null
    private var isEnabled = false
    /**
     * Set by the first enabled check and never cleared here, so the session handler is registered
     * at most once per helper.
     */
    var wasChecked = false
    var retryCount = 0
    /**
     * Epoch milliseconds at which the next check is due; 0 means none is scheduled, which
     * checkSilent treats as not due unless forced and showDialogIfNeeded treats as due.
     */
    private var nextGeolocationCheckTime = 0L
    /**
     * Holds the timer and the check subscriptions so that pause and logout can cancel them
     * together.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * Emitter of the most recently subscribed dialog Completable, which setDialogResult settles.
     */
    private var dialogEmitter: CompletableEmitter? = null

    init {
        // distinctUntilChanged means repeated user states with the same login flag leave these
        // settings untouched.
        userService.userStateObservable
                .map { it.isLoggedIn }
                .distinctUntilChanged()
                .subscribe { loggedIn ->
                    if (loggedIn) {
                        // The settings are read once per login, so config changes take effect from
                        // the next login.
                        isEnabled = repository.regulationConfig.velveTecEnabled
                        retryCount = repository.regulationConfig.velveTecRetryAttempts
                    } else {
                        isEnabled = false
                        nextGeolocationCheckTime = 0L

                        // A disposed CompositeDisposable disposes anything added to it afterwards,
                        // so a fresh one replaces it for the next login.
                        if (!compositeDisposable.isDisposed) {
                            compositeDisposable.dispose()
                            compositeDisposable = CompositeDisposable()
                        }
                    }
                }
    }

    private fun registerHandlers() {
        if (isEnabled) {
            // Each new window session forces a check regardless of nextGeolocationCheckTime. The
            // handler lasts as long as the helper: pause and logout leave it registered.
            network.networkManager.registerEventHandler(UMSGW_StartWindowSessionResponse::class.java)
                    .subscribe {
                        checkSilent(true)
                    }
        }
    }

    private fun startSchedule() {
        if (isEnabled) {
            // The delay is the gap from now to the due time, so a due time 600000 ms ahead gives a
            // ten-minute timer; when it fires, the due time has passed and checkSilent runs the
            // check.
            compositeDisposable.add(Single.timer(nextGeolocationCheckTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                    .subscribe {
                        // Skips the check while paused, because the VelveTec client and dialogs
                        // need an Activity.
                        if (lastActivity != null) {
                            checkSilent()
                        }
                    })
        }
    }

    fun onResume(activity: Activity) {
        lastActivity = activity
        if (isEnabled) {
            // Without force this checks only if a scheduled due time has already passed.
            checkSilent()
        }
    }

    fun onPause() {
        lastActivity = null
        // Cancels the timer and any check in flight; the next onResume restarts through
        // checkSilent.
        if (isEnabled && !compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
            compositeDisposable = CompositeDisposable()
        }
    }

    /**
     * Handler registration happens at call time, but the location request starts only when the
     * returned Completable is subscribed, and that work is added to compositeDisposable so pause
     * or logout abandons it.
     */
    fun check(): Completable {
        return if (isEnabled) {
            if (!wasChecked) {
                wasChecked = true
                registerHandlers()
            }
            Completable.create { emitter ->
                compositeDisposable.add(
                        locationHelper.location
                                .map {
                                    // The reply is fetched inside map, so the server call runs on
                                    // the thread that delivers the location, and its result flows
                                    // on to doOnSuccess.
                                    userService.sendValidateLocation(it.longitude, it.latitude)
                                }
                                .doOnSuccess { message ->
                                    val velveTecData = message.velveTecData

                                    // User errors or no VelveTec data end the check: an error if
                                    // a list is present, otherwise success with no geolocation.
                                    if (message.userErrors != null || velveTecData == null) {
                                        if (message.userErrors?.userErrors != null) {
                                            emitter.onError(VelveTecException(message.userErrors!!.userErrors!!))
                                        } else {
                                            emitter.onComplete()
                                        }
                                    } else {
                                        // A positive interval means no geolocation is needed now:
                                        // for nextCheckIn 600000 the due time becomes now plus
                                        // 600000 ms, the timer is armed and the check completes.
                                        if (velveTecData.nextCheckIn != null && velveTecData.nextCheckIn!! > 0) {
                                            nextGeolocationCheckTime = System.currentTimeMillis() + velveTecData.nextCheckIn!!
                                            startSchedule()
                                            emitter.onComplete()
                                            return@doOnSuccess
                                        }

                                        // The client is built with whichever Activity is current
                                        // when the reply arrives.
                                        val client = VelveTecClient(lastActivity)
                                        client.setEventListener(object : VelveTecClientListener {
                                            override fun onGeolocationAvailable(geopacket: String?) {
                                                try {
                                                    // This second server call carries the geo packet
                                                    // together with the transaction id from the first
                                                    // reply.
                                                    val errorMessage: VelvetecResponseMessage = userService.sendValidateLocation(
                                                            transactionId = velveTecData.transactionId,
                                                            geoPacket = geopacket!!)
                                                    // Only a non-empty error list fails the check; a
                                                    // null or empty list falls through to success.
                                                    errorMessage.userErrors?.apply {
                                                        userErrors?.apply {
                                                            if (isNotEmpty()) {
                                                                emitter.onError(VelveTecException(this))
                                                                return
                                                            }
                                                        }
                                                    }

                                                    // Unlike the branch above, this path sets the next
                                                    // due time but does not start the timer; onResume or
                                                    // a session event triggers the next check. Without an
                                                    // interval the due time stays as it was.
                                                    velveTecData.nextCheckIn?.let { nextGeolocationCheckTime = System.currentTimeMillis() + it }
                                                    emitter.onComplete()
                                                } catch (t: Throwable) {
                                                    emitter.onError(t)
                                                }
                                            }

                                            override fun onGeolocationFailed(error: com.velvetec.client.Error?, message: String?) {
                                                try {
                                                    // 608: fetch a new license and request geolocation again
                                                    if (error!!.code == 608) {
                                                        // The retry reuses this listener, so the emitter
                                                        // stays pending until the new request succeeds or
                                                        // fails.
                                                        val messageToVelveTec: VelvetecResponseMessage = userService.sendValidateLocation(errorCode = error.code)
                                                        client.setLicense(messageToVelveTec.velveTecData?.license)
                                                        client.requestGeolocation()
                                                    } else {
                                                        val errorMessage: VelvetecResponseMessage = userService.sendValidateLocation(errorCode = error.code)
                                                        // A missing list becomes empty, so the failure is
                                                        // still a VelveTecException and checkSilent handles
                                                        // it like a server rejection.
                                                        val userErrors = errorMessage.userErrors?.userErrors ?: emptyList()
                                                        emitter.onError(VelveTecException(userErrors))
                                                    }
                                                } catch (t: Throwable) {
                                                    emitter.onError(t)
                                                }
                                            }
                                        })

                                        client.setDeviceConfigEventListener(object : VelveTecClientDeviceConfigListener {
                                            override fun onLocationServicesDisabled(disabled: MutableSet<IVelveTecClient.LocationServiceType>?): Boolean {
                                                // Disabled location services fail the check with a
                                                // localized message, which checkSilent then shows in
                                                // a dialog.
                                                emitter.onError(Exception(I18N.get("LOBBY_VELVETEC_ALERT_USER_FORBID_GEOLOCATION")))

                                                return true
                                            }
                                        })
                                        client.setUserId(userService.userState.userName)
                                        client.setLicense(velveTecData.license)
                                        client.setGeolocationReason("regulationRequiredCheck")
                                        // Sends the server's transactionId with the packet; a null
                                        // transactionId throws inside doOnSuccess and fails the check.
                                        client.customFields.put("transactionId", velveTecData.transactionId!!)

                                        client.requestGeolocation()
                                    }
                                }
                                .subscribe({}, { emitter.onError(it) }))
            }
        } else {
            Completable.complete()
        }
    }

    fun checkSilent(force: Boolean = false) {
        if (isEnabled) {
            // A check is due when a time is set and already past: a due time of 1000 with now at
            // 1500 gives -500. A zero due time never counts as due, so only force starts a check
            // then.
            if ((nextGeolocationCheckTime != 0L && nextGeolocationCheckTime - System.currentTimeMillis() < 0L) || force) {
                compositeDisposable.add(
                        check().subscribe(
                                {},
                                {
                                    // Inside the multi-game screen any failure returns to the
                                    // lobby instead of showing a dialog.
                                    if (lastActivity is MultipleGamesActivity) {
                                        (lastActivity as MultipleGamesActivity).goToLobby()
                                        return@subscribe
                                    }
                                    when (it) {
                                        is VelveTecException -> {
                                            // Clearing the due time stops timer and resume checks
                                            // until a forced one, and makes showDialogIfNeeded
                                            // show its dialog.
                                            nextGeolocationCheckTime = 0L
                                            showLocationProgressDialog(it.errors)
                                        }
                                        else -> {
                                            // Errors without a message show no dialog.
                                            it.message?.also { message -> showLocationProgressDialog(message) }
                                        }
                                    }
                                }))
            }
        }
    }

    fun showDialogIfNeeded(): Completable {
        // Unlike in checkSilent, a zero due time counts as due here.
        return if (isEnabled && (nextGeolocationCheckTime == 0L || System.currentTimeMillis() > nextGeolocationCheckTime)) {
            showLocationProgressDialog()
        } else {
            Completable.complete()
        }
    }

    fun showLocationProgressDialog(errors: List<VelvetecResponseMessage.UserError> = emptyList()): Completable {
        // The dialog is shown at call time rather than on subscription, and only while an Activity
        // is resumed.
        lastActivity?.also {
            commonDialogs.showLocationProgressDialog(transformErrorListToMessage(errors), it)
        }
        // The returned Completable stays pending until setDialogResult; a later subscription
        // replaces the stored emitter, leaving the earlier one unsettled.
        return Completable.create { emitter ->
            dialogEmitter = emitter
        }
    }

    fun showLocationProgressDialog(message: String): Completable {
        lastActivity?.also {
            commonDialogs.showLocationProgressDialog(message, it)
        }
        return Completable.create { emitter ->
            dialogEmitter = emitter
        }
    }

    /**
     * Joins the error messages, each followed by a newline, so errors A and B give A, newline, B,
     * newline; a list with no errors gives no text.
     */
    fun transformErrorListToMessage(errors: List<VelvetecResponseMessage.UserError>): String {
        var message = ""
        errors.forEach { error ->
            message = "${message}${error.message}\n"
        }
        return message
    }

    /**
     * Settles the pending dialog once: true completes it, false fails it with an empty-error
     * VelveTecException. Clearing the emitter makes later calls no-ops.
     */
    fun setDialogResult(result: Boolean) {
        if (result) {
            dialogEmitter?.onComplete()
        } else {
            dialogEmitter?.onError(VelveTecException(emptyList()))
        }
        dialogEmitter = null
    }
}
