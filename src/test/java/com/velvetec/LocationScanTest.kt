package com.velvetec

import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.velvetec.client.ClientCallbacks
import com.velvetec.client.ClientConfig
import com.velvetec.client.Error
import com.velvetec.client.VelveTecClientListener
import com.velvetec.core.LocationHistory
import com.velvetec.geofence.BasicSampler
import com.velvetec.geofence.GatedSampler
import com.velvetec.VelveTecTests.fix
import com.velvetec.VelveTecTests.idle
import com.velvetec.VelveTecTests.locationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)

class LocationScanTest {
    private val messages = mutableListOf<Message>()
    /**
     * The message is copied because the original is recycled after the callback.
     */
    private val handler = Handler(Looper.getMainLooper()) { messages += Message.obtain(it); true }
    private val callbacks = object : ClientCallbacks {
        val data = HashMap<String, String>()
        override fun getGeolocationListener(): VelveTecClientListener = object : VelveTecClientListener {
            override fun onGeolocationAvailable(geopacket: String?) {}
            override fun onGeolocationFailed(error: Error?, message: String?) {}
        }
        override fun getClientData() = data
        override fun getTimings() = HashMap<String, MutableMap<String, Any>>()
    }

    @Suppress("UNCHECKED_CAST")
    private fun samples() = messages.last().obj as Map<String, LocationHistory>

    @Test
    fun gpsFixEndsTheScanWithLastKnownLocationsAndClientStatus() {
        VelveTecTests.setUp()
        // A coarse 900 m network fix as last known location. It must come back through
        // lastLocations, not as the sample.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 50.0, 14.0, 900f))
        val scanner = BasicSampler(handler, callbacks)
        scanner.start(false, false, 0)
        shadowOf(locationManager).simulateLocation(fix("gps", 50.1, 14.4, 12f))
        idle(5)

        assertEquals(101, messages.single().what)
        assertEquals(12f, samples()["gps"]!!.bestSample.location.accuracy)
        assertEquals(50.0, scanner.lastLocations["network"]!!.latitude, 0.0)
        // Provider status is recorded in the client data as the strings "1" and "0".
        assertEquals("1", callbacks.data["gps"])
        assertEquals("1", callbacks.data["location_services"])
    }

    @Test
    fun networkFixIsUsedWhenSettingsTurnGpsOff() {
        VelveTecTests.setUp()
        val scanner = GatedSampler(handler, callbacks)
        // With gps_enabled set to "0" the GPS fix is ignored, so only the network sample is kept.
        val config = ClientConfig().apply { putSettings(mapOf("gps_enabled" to "0")) }
        scanner.setSettings(config)
        scanner.applyConfig(config)
        scanner.sample()
        shadowOf(locationManager).simulateLocation(fix("gps", 50.1, 14.4, 12f))
        shadowOf(locationManager).simulateLocation(fix("network", 50.2, 14.5, 150f))
        idle(5)

        assertEquals(101, messages.single().what)
        assertEquals(setOf("network"), samples().keys)
    }

    @Test
    fun strictModeWithGpsOffReports103AfterTheRescanInterval() {
        VelveTecTests.setUp(gps = false)
        BasicSampler(handler, callbacks).start(false, false, 0)
        // Nothing is sent after 29 000. The extra 1 001 carries the clock just past 30 000, where
        // the 103 report is due.
        idle(29_000)
        assertTrue(messages.isEmpty())
        idle(1_001)

        assertEquals(103, messages.single().what)
        assertEquals("0", callbacks.data["gps"])
    }

    @Test
    fun emptyScansAreRetriedAndTheResultCountsTheRetries() {
        VelveTecTests.setUp()
        val scanner = GatedSampler(handler, callbacks)
        // Two empty 30 000 intervals pass before the network fix, and arg1 must report those 2
        // retries.
        val config = ClientConfig().apply { putSettings(mapOf("location_mode" to "0", "rescan_attempts" to "3")) }
        scanner.setSettings(config)
        scanner.applyConfig(config)
        scanner.sample()
        idle(2 * 30_000)
        // Empty scans send nothing; they are retried instead.
        assertTrue(messages.isEmpty())
        shadowOf(locationManager).simulateLocation(fix("network", 50.2, 14.5, 150f))
        idle(5)

        assertEquals(101, messages.single().what)
        assertEquals(2, messages.single().arg1)
    }

    @Test
    fun aScanAfterARescanGetsNmeaAndAllItsRetries() {
        VelveTecTests.setUp()
        val scanner = GatedSampler(handler, callbacks)
        val config = ClientConfig().apply { putSettings(mapOf("location_mode" to "0", "rescan_attempts" to "3")) }
        scanner.setSettings(config)
        scanner.applyConfig(config)
        // Each call feeds an NMEA sentence, then a network fix, and checks that the sentence's UTC
        // reached lastFix.
        val fixWithNmea = { utc: Int ->
            shadowOf(locationManager).simulateNmeaMessage("\$GPGGA,$utc,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 1L)
            shadowOf(locationManager).simulateLocation(fix("network", 50.2, 14.5, 150f))
            idle(5)
            assertEquals(utc.toFloat(), scanner.lastFix?.utc)
        }
        scanner.sample()
        // One empty interval in the first scan gives one retry.
        idle(30_000)
        fixWithNmea(123519)
        // A sample started right after a result must begin with a clean retry count and still
        // receive NMEA.
        scanner.sample()
        fixWithNmea(123520)
        // one retry in the first scan, none in the second
        assertEquals(listOf(1, 0), messages.map { it.arg1 })
    }
}
