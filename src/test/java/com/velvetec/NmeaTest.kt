package com.velvetec

import android.location.GnssStatus
import android.os.Handler
import android.os.Looper
import com.velvetec.client.ClientCallbacks
import com.velvetec.client.VelveTecClientListener
import com.velvetec.geofence.BasicSampler
import com.velvetec.geofence.LastFix
import com.velvetec.geofence.NmeaParser
import com.velvetec.VelveTecTests.locationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)

class NmeaTest {
    private val callbacks = object : ClientCallbacks {
        override fun getGeolocationListener(): VelveTecClientListener? = null
        override fun getClientData() = HashMap<String, String>()
        override fun getTimings() = HashMap<String, MutableMap<String, Any>>()
    }

    private fun satellites(vararg svids: Int) = GnssStatus.Builder().apply {
        // All satellites are GPS and marked as used in the fix; the other values only fill the
        // builder.
        svids.forEach { addSatellite(GnssStatus.CONSTELLATION_GPS, it, 30f, 45f, 120f, true, true, true, false, 0f, false, 0f) }
    }.build()

    @Test
    fun sentencesAndSatellitesReachTheScannersHandle() {
        VelveTecTests.setUp()
        val handle = BasicSampler(Handler(Looper.getMainLooper()), callbacks).handle
        shadowOf(locationManager).simulateGnssStatus(satellites(5, 12))
        shadowOf(locationManager).simulateNmeaMessage("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 1L)
        // Satellite 7 arrives after the first fix and must not be collected.
        shadowOf(locationManager).simulateGnssStatusFirstFix(900)
        shadowOf(locationManager).simulateGnssStatus(satellites(7))
        VelveTecTests.idle()

        val fix = handle.lastFix
        // 4807.038 is degrees and minutes: 48 + 7.038 / 60 = 48.1173.
        assertEquals(48.1173, fix.latitude, 1e-4)
        // 01131.000 gives 11 + 31 / 60 = 11.5167.
        assertEquals(11.5167, fix.longitude, 1e-4)
        assertEquals(545.4, fix.altitude, 1e-3)
        // UTC is kept as the float of hhmmss, so 123519 becomes 123519.0.
        assertEquals(123519f, fix.utc)
        assertTrue(fix.isFix)
        // satellites are collected until the first fix only
        assertEquals(setOf(5, 12), handle.satellites.keys)
        assertEquals("GPS", handle.satellites[5]!!.constellation)
    }

    @Test
    fun gllSentenceSetsThePosition() {
        val fix = LastFix()
        assertTrue(NmeaParser.parseSentence("\$GPGLL,4916.45,N,12311.12,W,225444,A", fix))
        // 4916.45 N gives 49 + 16.45 / 60 = 49.2742. W negates the longitude: -(123 + 11.12 / 60)
        // = -123.1853.
        assertEquals(49.2742, fix.latitude, 1e-4)
        assertEquals(-123.1853, fix.longitude, 1e-4)
    }

    @Test
    fun vtgSentenceSetsTheSpeed() {
        val fix = LastFix()
        assertTrue(NmeaParser.parseSentence("\$GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48", fix))
        // Speed comes from the knots field, 005.5, not the 010.2 km/h field.
        assertEquals(5.5f, fix.speed)
    }

    @Test
    fun malformedSentenceLeavesTheFixAsItWas() {
        val fix = LastFix()
        // A bad digit in the latitude fails the sentence, and a sentence without the leading $ is
        // refused.
        assertFalse(NmeaParser.parseSentence("\$GPGGA,123519,48x7.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", fix))
        assertFalse(NmeaParser.parseSentence("GPRMC,123519,A", fix))
        // Neither failure may touch the fix, so latitude stays zero and the fix flag false.
        assertEquals(0.0, fix.latitude, 0.0)
        assertFalse(fix.isFix)
    }
}
