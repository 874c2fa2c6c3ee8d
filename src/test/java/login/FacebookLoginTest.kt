package login

import android.app.Activity
import android.os.Looper
import com.bralevo.middle.IMiddleLayer
import com.bralevo.middle.configmanager.ConfigJsonParser
import com.bralevo.middle.data.Repository
import com.bralevo.middle.data.SharedPreferencesDataSource
import com.bralevo.middle.analytics.Analytics
import com.bralevo.middle.userservice.facebook.Facebook
import com.bralevo.stubs.pas.FbAuthServer
import com.bralevo.stubs.pas.PasServer
import com.bralevo.stubs.pas.StandInAccount
import com.bralevo.stubs.pas.StandInAccounts
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rx.Observable
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/** Facebook sign-in through the Facebook SDK stand-in and the operator's fbAuth page stand-in. */
@RunWith(RobolectricTestRunner::class)
class FacebookLoginTest {
    /**
     * Order matters: pas needs accounts, and fbAuth needs both; JUnit builds a new instance per
     * test, so each test gets fresh servers.
     */
    private val accounts = StandInAccounts()
    private val pas = PasServer(accounts).start()
    private val fbAuth = FbAuthServer(accounts, pas).start()
    private val middleLayer = object : IMiddleLayer {
        // A real repository over SharedPreferences; every other member throws, so any unexpected
        // use fails the test.
        private val repository = Repository(SharedPreferencesDataSource(RuntimeEnvironment.getApplication(), ConfigJsonParser()))
        override fun getRepository() = repository
        override fun getSettings() = throw UnsupportedOperationException()
        override fun needValidation() = false
        override fun getDevicePrint() = throw UnsupportedOperationException()
        override fun getAnalytics() = throw UnsupportedOperationException()
        override fun reloadExternalJsonCompletable() = throw UnsupportedOperationException()
        override fun onLogout() = throw UnsupportedOperationException()
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The !! fails the test at construction if getInstance returns null.
     */
    private val facebook = Facebook.getInstance(fbAuth.environment, Analytics(), middleLayer)!!
            .apply { init() }

    /**
     * Runs after the fields above, before any test method.
     */
    init {
        // Process-wide setting, so HTTPS connections trust fbAuth's certificate; it outlasts this
        // test.
        HttpsURLConnection.setDefaultSSLSocketFactory(fbAuth.clientSslContext.socketFactory)
        // The current token is static, so a sign-in left by an earlier test is cleared.
        AccessToken.setCurrentAccessToken(null)
    }

    @After
    fun tearDown() {
        fbAuth.stop()
        pas.stop()
    }

    /** Runs the main looper (Volley and the SDK answer there) until the observable ends. */
    private fun <T> await(observable: Observable<T>): Result<T> {
        val result = AtomicReference<Result<T>>()
        // Both the first item and an error are recorded; later items overwrite the first.
        observable.subscribe({ result.set(Result.success(it)) }, { result.set(Result.failure(it)) })
        // An observable that completes without an item leaves result null and ends in "no answer"
        // after 20 s.
        val end = System.currentTimeMillis() + 20_000
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.get() ?: throw AssertionError("no answer")
    }

    @Test
    fun registrationThenLoginGiveAnExternalTokenForThePlayer() {
        // Login before any registration must fail with this message.
        assertEquals("This Facebook account is not linked to a player", await(facebook.doLogin(activity)).exceptionOrNull()!!.message)

        val registered = await(facebook.doRegistration(activity).toObservable()).getOrThrow()
        assertEquals("SU100200300", registered.userName)

        val login = await(facebook.doLogin(activity)).getOrThrow()
        assertEquals("SU100200300", login.userName)
        // The session token redeems to the same user name, tying it to this player.
        assertEquals("SU100200300", accounts.redeemExternalToken(login.sessionToken))
    }

    @Test
    fun linkingJoinsTheFacebookProfileToAnExistingAccount() {
        val player = accounts.add(StandInAccount("alice", "secret1"))
        val linked = AtomicReference<String>()
        // Only the linking result is recorded; a generic error records "error" so the wait below
        // still ends.
        val page = object : login.facebook.com.facebookloginsdk.FacebookInterface(fbAuth.environment, "en", "android", activity,
                com.facebook.CallbackManager.Factory.create()) {
            override fun facebookLoginResult(response: org.json.JSONObject) = Unit
            override fun facebookRegisterResult(response: org.json.JSONObject) = Unit
            override fun facebookAcceptTermsResult(response: org.json.JSONObject) = Unit
            override fun facebookLinkingResult(response: org.json.JSONObject) = linked.set(response.optString("status"))
            override fun facebookGenericError(response: org.json.JSONObject?) = linked.set("error")
        }
        page.doFbAccountLinking("alice", "secret1")
        // Polls on an io thread until a result is recorded, while await runs the main looper.
        await(Observable.fromCallable { linked.get() }.repeat().filter { it != null }.take(1).subscribeOn(rx.schedulers.Schedulers.io()))
        assertEquals("success", linked.get())
        assertTrue(player.fbUser == "SU100200300")
        // The password must not appear in any request fbAuth received; the message lists them on
        // failure.
        assertFalse(fbAuth.requests.toString(), fbAuth.requests.any { it.contains("secret1") })
    }

    @Test
    fun anUnreachablePageFailsTheLoginAndAPartialBirthdayAsksForItAgain() {
        // With fbAuth stopped the page cannot be reached, so the login must fail.
        fbAuth.stop()
        assertTrue(await(facebook.doLogin(activity)).isFailure)

        val profile = LoginManager.getTestProfile()
        // A JSON copy, so the original profile stays intact for the restore below.
        LoginManager.setTestProfile(org.json.JSONObject(profile.toString()).put("birthday", "04/23"))
        try {
            // Outcomes are ignored; the test checks the dialog instead.
            facebook.doRegistration(activity).subscribe({}, {})
            val end = System.currentTimeMillis() + 5_000
            // Waits up to 5 s for a dialog, running the main looper.
            while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertEquals(activity.getString(login.facebook.com.facebookloginsdk.R.string.alert_need_permissions),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        } finally {
            // Restored even when an assertion fails, so later tests see the original profile.
            LoginManager.setTestProfile(profile)
        }
    }
}
