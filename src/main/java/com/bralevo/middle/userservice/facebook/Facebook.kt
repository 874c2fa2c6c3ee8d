package com.bralevo.middle.userservice.facebook

import android.app.Activity
import android.content.Intent
import com.bralevo.middle.IMiddleLayer
import com.bralevo.middle.analytics.Analytics
import com.bralevo.middle.network.NetworkConfiguration
import com.bralevo.unified.commons.analytics.Events
import com.facebook.CallbackManager
import login.facebook.com.facebookloginsdk.FacebookInterface
import org.json.JSONObject
import rx.Observable
import rx.Single
import rx.subjects.AsyncSubject
import java.util.Locale

/**
 * Facebook sign-in through the operator's Facebook-connect page: a login or a registration gives
 * the player's user name and the external token to sign in to the casino with.
 * The page answers {"status":"success","username":..,"token":..} or {"status":"error","message":..}.
 */
class Facebook private constructor(
        private val environment: String,
        private val analytics: Analytics,
        private val clientType: String
) {
    /**
     * This is shared by every session and created lazily if init was not called. Until then,
     * onActivityResult does nothing.
     */
    private var callbackManager: CallbackManager? = null

    fun init() {
        callbackManager = CallbackManager.Factory.create()
    }

    fun doLogin(activity: Activity): Observable<FacebookLoginResult> = request(activity, "facebook_login") { it.doFbLogin() }

    /**
     * finish emits one value before completing, so toSingle gets exactly one on success.
     */
    fun doRegistration(activity: Activity): Single<FacebookLoginResult> = request(activity, "facebook_registration") { it.doFbRegistration() }.toSingle()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    private fun request(activity: Activity, event: String, start: (FacebookInterface) -> Unit): Observable<FacebookLoginResult> =
            Observable.defer {
                // AsyncSubject keeps the final value for late subscribers, so an early answer is
                // not lost.
                val result = AsyncSubject.create<FacebookLoginResult>()
                analytics.sendEvent(Events.just(event))
                start(Session(activity, result))
                result
            }

    /** One exchange with the page for one activity; every answer ends [result]. */
    private inner class Session(activity: Activity, private val result: AsyncSubject<FacebookLoginResult>) :
            FacebookInterface(environment, Locale.getDefault().language, clientType, activity,
                    callbackManager ?: CallbackManager.Factory.create().also { callbackManager = it }) {

        override fun facebookLoginResult(response: JSONObject) = finish(response)

        override fun facebookRegisterResult(response: JSONObject) = finish(response)

        override fun facebookLinkingResult(response: JSONObject) = finish(response)

        override fun facebookAcceptTermsResult(response: JSONObject) = finish(response)

        override fun facebookGenericError(response: JSONObject?) {
            // A missing body gives an exception with a null message.
            result.onError(FacebookLoginException(response?.optString("message")))
        }

        private fun finish(response: JSONObject) {
            // Anything but "success", including a missing status, ends as an error with the page's
            // message.
            if (response.optString("status") == SUCCESS) {
                result.onNext(FacebookLoginResult(response.getString("username"), response.getString("token")))
                result.onCompleted()
            } else {
                result.onError(FacebookLoginException(response.optString("message")))
            }
        }
    }

    class FacebookLoginResult(val userName: String, val sessionToken: String)

    class FacebookLoginException(message: String?) : Exception(message)

    /**
     * An empty environment means there is no Facebook-connect page, and getInstance then gives
     * null.
     */
    companion object {
        private const val SUCCESS = "success"

        /** Null when the brand has no Facebook-connect page. */
        @JvmStatic
        fun getInstance(environment: String, analytics: Analytics, middleLayer: IMiddleLayer): Facebook? =
                if (environment.isEmpty()) null
                else Facebook(environment, analytics, NetworkConfiguration(middleLayer.repository).clientType)
    }
}
