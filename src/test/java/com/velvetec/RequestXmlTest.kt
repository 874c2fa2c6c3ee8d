package com.velvetec

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import com.velvetec.client.GeorequestXMLOmittedException
import com.velvetec.client.SettingKey
import com.velvetec.core.LocationHistory
import com.velvetec.core.LocationSample
import com.velvetec.geofence.CellTowerInfo
import com.velvetec.geofence.LastFix
import com.velvetec.geofence.NmeaParser
import com.velvetec.trueip.DeviceInfo
import com.velvetec.trueip.LocationXmlBuilder
import com.velvetec.VelveTecTests.app
import com.velvetec.VelveTecTests.fix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)

class RequestXmlTest {
    private fun history(provider: String, accuracy: Float) =
        LocationHistory(provider).apply { add(LocationSample(fix(provider, 50.1, 14.4, accuracy), 1500)) }

    private fun build(significant: List<String>, omit: List<String>, errors: MutableList<String> = mutableListOf()): Element {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val root = doc.createElement("geo_req").also { doc.appendChild(it) }
        // The same GGA sentence as in the NMEA tests, so utc 123519.0 and fix 1 show up in <nmea>.
        val nmea = LastFix().apply { NmeaParser.parseSentence("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", this) }
        // The gps last-known fix is at 1.0, 2.0 but the gps history is at 50.1. The asserted lat
        // 50.1 shows that <gps> carries the history sample.
        LocationXmlBuilder.appendLocations(doc, root, errors, omit, mapOf("gps" to fix("gps", 1.0, 2.0, 5f)),
            mapOf("gps" to history("gps", 12f), "network" to history("network", 60f)), nmea,
            mapOf("location_services" to "1", "gp_version" to "", "gps" to "1", "network" to "1"), HashMap(), HashMap(),
            ArrayList(), 100, false, 0L, true, false, listOf(CellTowerInfo(1234, 7, 310, 260, -73, 0, 0, System.currentTimeMillis())),
            false, 2, false, "", false, significant, 0)
        return root
    }

    private fun Element.child(name: String) = getElementsByTagName(name).item(0) as Element

    /** A direct child; the same names also appear deeper, inside <simulation>. */
    private fun Element.top(name: String) = (0 until childNodes.length).map { childNodes.item(it) }
        .first { it is Element && it.tagName == name } as Element

    @Test
    fun locationPartCarriesFixesNmeaCellsWifiAndSignificantLocations() {
        VelveTecTests.setUp()
        // The scan result is lowercase; the XML must upper-case the MAC.
        val ap = ScanResult().apply { BSSID = "aa:bb:cc:dd:ee:ff"; SSID = "cafe"; level = -50; frequency = 2412 }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(listOf(ap))
        // Its latitude of 3.0 must come back inside <significant_locations>.
        val place = DeviceInfo.formatLocation(fix("passive", 3.0, 4.0, 20f), 99L)
        val root = build(listOf(place), emptyList())

        assertEquals("SP", root.top("gps").getAttribute("id"))
        assertEquals("50.1", root.top("gps").getAttribute("lat"))
        assertEquals("NP", root.top("wifi").getAttribute("id"))
        assertEquals("AA:BB:CC:DD:EE:FF", root.child("ap").getAttribute("macAddress"))
        assertEquals("123519.0", root.child("nmea").getAttribute("utc"))
        assertEquals("1", root.child("nmea").getAttribute("fix"))
        assertEquals("310", root.child("ct").getAttribute("mcc"))
        assertEquals("2", root.child("retrycount").textContent)
        assertEquals("3.0", root.child("significant_locations").child("location").getAttribute("lat"))
    }

    @Test
    fun aBrokenTagAbortsTheRequestUnlessItMayBeOmitted() {
        VelveTecTests.setUp()
        // "gps;5.0" has two fields where a stored record has ten, so the tag cannot be built.
        val short = listOf("gps;5.0")
        assertEquals("significant_locations",
            runCatching { build(short, emptyList()) }.exceptionOrNull().let { (it as GeorequestXMLOmittedException).tagName })
        val errors = mutableListOf<String>()
        // When the tag may be omitted, its name goes into errors and the build completes.
        build(short, listOf("significant_locations"), errors)
        assertEquals(listOf("significant_locations"), errors)
    }

    @Test
    fun aReplyThatParsesAfterOneThatDidNotLeavesTheLocationsWithoutError() {
        VelveTecTests.setUp()
        // A failed parse followed by a good one must reset the stored error, so <gps> reports err
        // 0.
        LocationXmlBuilder.parseResponse("not xml".byteInputStream())
        LocationXmlBuilder.parseResponse("<r><error_code>0</error_code></r>".byteInputStream())
        assertEquals("0", build(emptyList(), emptyList()).top("gps").getAttribute("err"))
    }

    @Test
    fun aTimestampOfZeroIsReadBackAsZero() {
        val journal = HashMap<String, Map<String, Any>>()
        // Zero is a valid timestamp and must not read back as absent.
        DeviceInfo.recordTimestamp(journal, "geolocation.start", 0)
        assertEquals(0L, DeviceInfo.getStoredLong(journal, "geolocation.start"))
    }

    @Test
    fun configRequestAsksForEverySettingAndRepliesAreFlattened() {
        val request = LocationXmlBuilder.buildConfigRequest("key1", "user1", "mac1")
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request.byteInputStream()).documentElement
        assertEquals("key1", root.getAttribute("akey"))
        val ids = (0 until root.getElementsByTagName("setting").length).map { (root.getElementsByTagName("setting").item(it) as Element).getAttribute("id") }
        // One setting per SettingKey in declaration order, plus system_error_codes at the end.
        assertEquals(SettingKey.values().map { it.keyName } + "system_error_codes", ids)

        val reply = LocationXmlBuilder.parseResponse("<r><error_code>0</error_code><geopacket v=\"2\">abc</geopacket><x><y>1</y></x></r>".byteInputStream())
        // Attributes become element_attribute keys. An element with child elements maps to null
        // rather than to its text.
        assertEquals(mapOf("error_code" to "0", "geopacket" to "abc", "geopacket_v" to "2", "x" to null), reply)
        // Unparseable input gives an empty map, not an exception.
        assertTrue(LocationXmlBuilder.parseResponse("not xml".byteInputStream()).isEmpty())
    }
}
