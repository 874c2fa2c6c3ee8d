package com.velvetec

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import com.velvetec.trueip.AppContext
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up of the VelveTec SDK tests: context, permissions, providers, fixes, waiting. */
object VelveTecTests {
    val app: Application get() = RuntimeEnvironment.getApplication()

    val locationManager: LocationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun setUp(gps: Boolean = true, network: Boolean = true) {
        // Gives the code under test the Robolectric application as its context.
        AppContext.setContext(app)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
    }

    fun fix(provider: String, lat: Double, lon: Double, accuracy: Float) = Location(provider).apply {
        latitude = lat
        longitude = lon
        this.accuracy = accuracy
        // Both clocks are set to now, so age checks by either clock see a fresh fix.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Advances the looper's clock by ms and runs what falls due; 0 runs only what is due now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until the condition holds (work on other threads gets real time). */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        // Multiplying by 1000L does the arithmetic in Long.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The paused main looper runs queued tasks only when idled; the sleep gives other
            // threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
