package com.velvetec

import android.location.LocationManager
import com.velvetec.client.VelveTecClientBroadcastReceiver
import com.velvetec.geofence.GeofenceManager
import com.velvetec.geofence.MonitoredRegion
import com.velvetec.VelveTecTests.app
import com.velvetec.VelveTecTests.fix
import com.velvetec.VelveTecTests.locationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)

class GeofenceTest {
    /** Hands the transitions the geofencing client broadcast to the SDK's receiver. */
    private fun deliverTransitions() {
        VelveTecTests.idle()
        val receiver = VelveTecClientBroadcastReceiver()
        // Robolectric keeps sent broadcasts. Those addressed to the SDK's receiver class are
        // replayed into a fresh receiver by hand.
        shadowOf(app).broadcastIntents.filter { it.component?.className == receiver.javaClass.name }
            .forEach { receiver.onReceive(app, it) }
        // Cleared so each call replays only the transitions since the previous one.
        shadowOf(app).clearBroadcastIntents()
    }

    private fun moveTo(lat: Double, lon: Double) {
        val here = fix(LocationManager.NETWORK_PROVIDER, lat, lon, 30f)
        // Both the last known location and a live update carry the new position, so either path
        // sees it.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here)
        shadowOf(locationManager).simulateLocation(here)
        deliverTransitions()
    }

    @Test
    fun nearestRegionsAreMonitoredAndTheirVisitsRecorded() {
        VelveTecTests.setUp()
        val manager = GeofenceManager.getInstance()
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 40.7, -74.0, 30f))
        // Regions are written as {id,lat,lon,radius}. Near is 0.02° north, about 2.2 km, and far
        // 0.2°, about 22 km.
        manager.updateRegions("{home,40.7,-74.0,150},{near,40.72,-74.0,100},{far,40.9,-74.0,100}")
        moveTo(40.7, -74.0)

        val entered = manager.monitoredRegions
        // Only home contains the device, since near is about 2.2 km away with a radius of 100.
        assertEquals(listOf("home"), entered.map { it.region.id })
        // An exit timestamp of -1 marks a region still occupied.
        assertTrue(entered[0].enterTimestamp > 0 && entered[0].exitTimestamp == -1L)

        moveTo(40.72, -74.0)
        val visits = manager.monitoredRegions.associate { it.region.id to (it.enterTimestamp to it.exitTimestamp) }
        // Moving to near exits home, which keeps its visit with an exit time.
        assertTrue(visits["home"]!!.second > 0)
        assertEquals(-1L, visits["near"]!!.second)

        // Only regions with an exit time are dropped, so near stays.
        manager.removeExitedRegions()
        assertEquals(listOf("near"), manager.monitoredRegions.map { it.region.id })

        // An empty list leaves the already monitored near in place, even after moving back home.
        manager.updateRegions("")
        moveTo(40.7, -74.0)
        assertEquals(listOf("near"), manager.monitoredRegions.map { it.region.id })
    }

    @Test
    fun regionsChangedBeforeTheFixAreMonitoredWhenTheDeviceIsInsideThemAll() {
        // Two regions parsed from the same text must be equal and hash alike, or the set would
        // hold two.
        assertEquals(1, hashSetOf(MonitoredRegion.parse("a,1.0,2.0,3"), MonitoredRegion.parse("a,1.0,2.0,3")).size)
        VelveTecTests.setUp()
        // The manager is a singleton. Clearing its static field makes this test start fresh
        // instead of inheriting regions from another test.
        val instance = GeofenceManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        instance.set(null, null)
        val manager = GeofenceManager.getInstance()
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix("network", 40.7, -74.0, 30f))
        manager.updateRegions("{old,41.0,-74.0,100}")
        // The second list replaces the first before any fix, so old is never monitored.
        manager.updateRegions("{home,40.7,-74.0,150}")
        moveTo(40.7, -74.0)

        assertEquals(listOf("home"), manager.monitoredRegions.map { it.region.id })
        // the fix was the only one asked for
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
        manager.updateRegions("")
        // Cleared again so later tests get a new manager.
        instance.set(null, null)
    }
}
