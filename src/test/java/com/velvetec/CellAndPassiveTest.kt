package com.velvetec

import android.content.Context
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import com.velvetec.geofence.CellTowerCache
import com.velvetec.geofence.PassiveLocationManager
import com.velvetec.trueip.FileStorage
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

class CellAndPassiveTest {
    @Test
    fun servingCellsAreCachedUntilTheyExpire() {
        VelveTecTests.setUp()
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // The operator code splits into MCC 310 and MNC 260, as the assertion below checks.
        telephony.setNetworkOperator("310260")
        // The 300 ms sleep below is chosen to outlast the 200 given here.
        val cache = CellTowerCache(200)
        telephony.setCellLocation(GsmCellLocation().apply { setLacAndCid(7, 1234) })

        val tower = cache.towers.single()
        // setLacAndCid takes lac first, but the tower exposes cid first.
        assertEquals(listOf(1234, 7, 310, 260), listOf(tower.cid, tower.lac, tower.mcc, tower.mnc))

        Thread.sleep(300)
        telephony.setCellLocation(GsmCellLocation().apply { setLacAndCid(7, 99) })
        // After the expiry the first tower has dropped out, leaving only the newly reported cell.
        assertEquals(listOf(99), cache.towers.map { it.cid })
    }

    @Test
    fun passiveFixesAreLoggedUntilUpdatesAreRemoved() {
        VelveTecTests.setUp()
        val passive = PassiveLocationManager()
        assertTrue(passive.canStart())
        passive.requestUpdates()
        shadowOf(locationManager).simulateLocation(fix("gps", 1.5, 2.5, 8f))
        // Listener callbacks run on the main looper, so it is idled before updates are removed.
        VelveTecTests.idle()
        passive.removeUpdates()
        shadowOf(locationManager).simulateLocation(fix("gps", 3.5, 4.5, 8f))
        VelveTecTests.idle()

        // Only the first fix is stored; the second came after removeUpdates.
        val record = FileStorage.readList(app, "significant_locations").single().split(";")
        // Records are semicolon-separated with ten fields: provider first, accuracy at index 1,
        // latitude and longitude at 4 and 5.
        assertEquals(listOf("gps", "8.0", "1.5", "2.5"), listOf(record[0], record[1], record[4], record[5]))
        assertEquals(10, record.size)
    }
}
