package com.velvetec

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.velvetec.client.ClientConfig
import com.velvetec.client.Error
import com.velvetec.client.ErrorReason
import com.velvetec.client.IVelveTecClient
import com.velvetec.client.VelveTecClient
import com.velvetec.client.VelveTecClientDeviceConfigListener
import com.velvetec.client.VelveTecClientListener
import com.velvetec.looper.LooperAsyncTask
import com.velvetec.network.GeoEngineClient
import com.velvetec.servers.GeoEngineServer
import com.velvetec.servers.TrueIpServer
import com.velvetec.VelveTecTests.fix
import com.velvetec.VelveTecTests.locationManager
import com.velvetec.VelveTecTests.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)

class GeoEngineTest {
    private val got = mutableListOf<Message>()
    /**
     * Message.obtain copies the message, because the original is recycled once the callback
     * returns.
     */
    private val handler = Handler(Looper.getMainLooper()) { got += Message.obtain(it); true }

    @Suppress("UNCHECKED_CAST")
    private fun reply(i: Int) = got[i].obj as Map<String, String>?

    @Test
    fun engineRepliesAreParsedAndAnUnknownClientGetsTheNewKeysFlow() {
        VelveTecTests.setUp()
        GeoEngineServer().use { engine ->
            val client = GeoEngineClient(handler, null).apply { setServerUrl(engine.url) }
            client.sendRequest("<geo_req license=\"L-1\"/>", false)
            waitUntil { got.size == 1 }
            assertEquals(listOf(100, Error.NONE.code), listOf(got[0].what, got[0].arg1))
            assertEquals("607", reply(0)!!["error_code"])
            assertEquals("send_data", reply(0)!!["request_type"])

            // A request without a license attribute must get the new_keys flow from the test
            // server.
            client.sendRequest("<geo_req/>", false)
            waitUntil { got.size == 2 }
            assertEquals("new_keys", reply(1)!!["request_type"])

            // A path the server does not serve yields a communication error with the INVALID_URL
            // reason and no parsed map.
            client.setServerUrl(engine.url.replace("/engine/engine.php", "/missing"))
            client.sendRequest("<geo_req/>", false)
            waitUntil { got.size == 3 }
            assertNull(reply(2))
            assertEquals(listOf(Error.SERVER_COMMUNICATION.code, ErrorReason.INVALID_URL.code), listOf(got[2].arg1, got[2].arg2))
        }
    }

    @Test
    fun taskStartedOnAThreadWithoutLooperDeliversAndLetsTheThreadEnd() {
        val results = mutableListOf<Int>()
        val task = object : LooperAsyncTask<Int, Void, Int>() {
            // Vararg elements are nullable in this signature, hence the !!.
            override fun doInBackground(vararg p: Int?) = p[0]!! * 2
            override fun onPostExecute(r: Int) { results += r }
        }
        // The caller thread has no Looper. If execute left it blocked, the thread would still be
        // alive after the 5 s join.
        val caller = Thread { task.execute(21) }.apply { start(); join(5000) }
        assertFalse(caller.isAlive)
        // Results are read after the join, so onPostExecute must have run before the thread ended.
        assertEquals(listOf(42), results)
    }

    @Test
    fun geolocationRunsUpToTheEnginesLicenceRefusal() {
        VelveTecTests.setUp()
        GeoEngineServer().use { engine ->
            TrueIpServer().use { trueIp ->
                ClientConfig.setServerUrls(engine.url, trueIp.url)
                val failures = mutableListOf<Error?>()
                val client = VelveTecClient(Robolectric.buildActivity(Activity::class.java).setup().get())
                client.setEventListener(object : VelveTecClientListener {
                    // Any successful geolocation fails the test, because the engine refuses every
                    // licence.
                    override fun onGeolocationAvailable(geopacket: String?) = error("no licence is valid")
                    override fun onGeolocationFailed(error: Error?, message: String?) { failures += error }
                })
                client.setLicense("L-123")
                client.customFields["transactionId"] = "t-1"
                client.requestGeolocation()
                // A GPS fix lets the scan finish so the request can be sent.
                shadowOf(locationManager).simulateLocation(fix("gps", 50.1, 14.4, 12f))
                waitUntil { failures.isNotEmpty() }

                assertEquals(listOf(Error.LICENSE_INVALID), failures)
                // Exactly one geo_req reaches the engine; the refusal stops any further request.
                assertEquals(listOf("geo_req"), engine.requests)
            }
        }
    }

    @Test
    fun switchedOffLocationGoesToTheDeviceConfigListener() {
        VelveTecTests.setUp()
        // With location switched off, requestGeolocation must report once through the
        // device-config listener.
        shadowOf(locationManager).setLocationEnabled(false)
        val disabled = mutableListOf<Set<IVelveTecClient.LocationServiceType>>()
        val client = VelveTecClient(Robolectric.buildActivity(Activity::class.java).setup().get())
        client.setDeviceConfigEventListener(VelveTecClientDeviceConfigListener { disabled += it; true })
        client.requestGeolocation()
        assertEquals(1, disabled.size)
    }
}
