/*
 * Builds the location part of an XML geolocation request as DOM elements, and parses the server's
 * XML reply into a flat map. appendLocations is the entry point. It first calls buildSimulation to
 * add a <simulation> element holding device state, satellites, cell towers, cached fixes, the last
 * NMEA fix, the full per-provider history and an event journal. It then adds one gps, wifi or gsm
 * element per provider category, fallback status elements and significant locations. Each section
 * is built in its own try block, and handleBuildError either records the failed tag in errors or
 * aborts the whole build with GeorequestXMLOmittedException. The static errorCode set by
 * parseResponse feeds every later location tag, and buildSimulation can remove the external
 * provider entry from the caller's history map before appendLocations reads it.
 */
package com.velvetec.trueip;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.velvetec.client.GeorequestXMLOmittedException;
import com.velvetec.client.SettingKey;
import com.velvetec.core.LocationHistory;
import com.velvetec.core.LocationSample;
import com.velvetec.geofence.CellTowerInfo;
import com.velvetec.geofence.GeofenceEvent;
import com.velvetec.geofence.LastFix;
import com.velvetec.geofence.SatelliteInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LocationXmlBuilder {

    /**
     * Only parseResponse assigns this, and setLocationAttributes reads it; being static, it is
     * shared by every builder call in the process.
     */
    private static int errorCode = 0;
    /**
     * Not assigned anywhere in this class; buildSimulation copies it into <usb_connection> as 1 or
     * 0.
     */
    public static boolean usbConnected;

    /**
     * Matches the provider name by substring, testing in a fixed order, so the first match wins: a
     * name containing "network" yields "NP" even if it also contains "gps". For example, "fused"
     * yields "GP (Version: " followed by the Play services version and ")". Any name matching none
     * of the four tests yields "U".
     */
    protected static String providerLabel(LocationSample sample) {
        if (sample.getProvider().contains(LocationManager.NETWORK_PROVIDER)) {
            return "NP";
        } else if (sample.getProvider().contains("fused")) {
            return "GP (Version: " + DeviceInfo.getGooglePlayServicesVersion() + ")";
        } else if (sample.getProvider().contains(LocationManager.GPS_PROVIDER)) {
            return "SP";
        } else if (sample.getProvider().contains("ExternalLocationProvider")) {
            return "EP";
        } else {
            return "U";
        }
    }

    /**
     * Writes one <satellite> per map value (the Integer keys are not used) and counts the
     * satellites flagged as used. For example, three satellites of which two are used give
     * used_in_fix_count="2". A null map throws inside the loop, and the caller reports that as a
     * "satellites" build error.
     */
    private static void appendSatellites(Document doc, Element root, Map<Integer, SatelliteInfo> satellites) {
        Element satsEl = doc.createElement("satellites");
        int fix_used = 0;
        for (Map.Entry<Integer, SatelliteInfo> entry : satellites.entrySet()) {
            SatelliteInfo satellite = entry.getValue();
            Element satEl = doc.createElement("satellite");
            satEl.setAttribute("prn", "" + satellite.getPrn());
            satEl.setAttribute("snr", "" + satellite.getSnr());
            satEl.setAttribute("svid", "" + satellite.getSvid());
            satEl.setAttribute("cn", "" + satellite.getCn());
            satEl.setAttribute("constellation", satellite.getConstellation());
            satEl.setAttribute("azimuth", "" + satellite.getAzimuth());
            satEl.setAttribute("elevation", "" + satellite.getElevation());
            satEl.setAttribute("almanac", satellite.hasAlmanac() ? "1" : "0");
            satEl.setAttribute("ephemeris", satellite.hasEphemeris() ? "1" : "0");
            // Starts at "1" and flips to "0" only for unused satellites, while the counter rises
            // only for used ones, so the attribute and the count stay in step.
            String usedInFix = "1";
            if (satellite.isUsedInFix()) {
                fix_used++;
            } else {
                usedInFix = "0";
            }
            satEl.setAttribute("used_in_fix", usedInFix);

            satsEl.appendChild(satEl);
        }
        satsEl.setAttribute("used_in_fix_count", fix_used + "");
        root.appendChild(satsEl);
    }

    /**
     * Always appends an <extras> child, even an empty one when the location or its bundle is null.
     * Each bundle key is split on ':': the first part becomes the tag name and the rest become
     * attributes pf1, pf2 and so on. For example, key "gnss:L1:x" with value 3 gives <gnss
     * pf1="L1" pf2="x">3</gnss>. A null value is written as the text "null".
     */
    private static void appendExtras(Document doc, Location loc, Element node) throws Exception {
        Element extras = doc.createElement("extras");
        if (loc != null && loc.getExtras() != null) {
            Bundle b = loc.getExtras();
            for (String key : b.keySet()) {
                Object o = b.get(key);
                // A failure for one key, such as a key part that is not a legal XML name, is only
                // logged, and the remaining keys are still written.
                try {
                    String[] key_data = key.split(":");
                    Element item = doc.createElement(key_data[0]);
                    for (int i = 1; i < key_data.length; i++) {
                        item.setAttribute("pf" + i, key_data[i]);
                    }
                    item.appendChild(doc.createTextNode("" + o));
                    extras.appendChild(item);
                } catch (Exception e) {
                    Logger.logWarning("Can not get location extras data. Details: " + e.getMessage());
                }
            }
        }
        node.appendChild(extras);
    }

    /**
     * Returns the tag name so the caller can add it to errors, but only when omit_list names that
     * tag. Otherwise it throws, and the exception travels up through every enclosing catch and
     * aborts the request. A null omit_list therefore makes every section failure fatal.
     */
    private static String handleBuildError(String tagName, Exception e, List<String> omit_list) throws GeorequestXMLOmittedException {
        if (omit_list != null && omit_list.contains(tagName)) {
            Logger.logException(e, "An exception while building <{0}> tag. Details: {1}", tagName, e.getMessage());
            return tagName;
        } else {
            throw new GeorequestXMLOmittedException(e, tagName, "An exception while building <" + tagName + "> tag. Details: " + e.getMessage());
        }
    }

    /**
     * Builds <simulation> detached and attaches it to rootNode only after every section has been
     * tried, so an aborting exception leaves rootNode without it. Sections are written in a fixed
     * order. Each section's non-fatal failure adds its tag name to errors and the remaining
     * sections still run.
     */
    protected static void buildSimulation(Document doc,
                          Element rootNode,
                          List<String> errors,
                          List<String> omit_list,
                          Map<String, Location> cachedLocations,
                          Map<String, LocationHistory> locationHistory,
                          LastFix lastNmeaFix,
                          List<CellTowerInfo> cts,
                          Map<String, String> locationServices,
                          Map<String, Map<String, Object>> eventJournal,
                          Map<Integer, SatelliteInfo> satellites,
                          List<ProcessSnapshot.ProcessEntry> processList,
                          boolean battery_unrestricted,
                          int retry_count,
                          boolean is_rom_executed,
                          String rom_string) throws GeorequestXMLOmittedException {
        // Catches what the per-section blocks do not, such as failing to create <simulation>
        // itself, and reports it under the tag "simulation".
        try {
            Element simulation = doc.createElement("simulation");
            try {
                Element ls = doc.createElement("location_services");
                // A null map leaves an empty element. A missing key is written as the text "null"
                // because of the string concatenation. The mode attribute is written only when
                // that key exists.
                if (locationServices != null) {
                    ls.setTextContent(locationServices.get("location_services") + "");
                    ls.setAttribute("gp_version", locationServices.get("gp_version") + "");
                    ls.setAttribute("network", locationServices.get("network") + "");
                    ls.setAttribute("gps", locationServices.get("gps") + "");
                    if (locationServices.containsKey("mode"))
                        ls.setAttribute("mode", locationServices.get("mode") + "");
                }
                simulation.appendChild(ls);
            } catch (Exception e) {
                errors.add(handleBuildError("location_services", e, omit_list));
            }
            try {
                Element olsd = doc.createElement("olsd");
                olsd.setTextContent(battery_unrestricted ? "1" : "0");
                simulation.appendChild(olsd);
            } catch (Exception e) {
                errors.add(handleBuildError("olsd", e, omit_list));
            }

            try {
                Element retrycount = doc.createElement("retrycount");
                retrycount.setTextContent(String.valueOf(retry_count));
                simulation.appendChild(retrycount);
            } catch (Exception e) {
                errors.add(handleBuildError("retrycount", e, omit_list));
            }

            try {
                Element usb_connection = doc.createElement("usb_connection");
                usb_connection.setTextContent(usbConnected ? "1" : "0");
                simulation.appendChild(usb_connection);
            } catch (Exception e) {
                errors.add(handleBuildError("usb_connection", e, omit_list));
            }

            try {
                // Any exception from these DeviceInfo calls drops the whole <adb> element and is
                // reported under "adb".
                boolean adb_enabled = DeviceInfo.isAdbEnabled();
                Element adb = doc.createElement("adb");
                adb.setTextContent(adb_enabled ? "1" : "0");
                String tcp_port = DeviceInfo.getAdbTcpPort();
                adb.setAttribute("tcp", tcp_port);
                adb.setAttribute("hasRemote", DeviceInfo.isShellProcessMatch(processList, tcp_port) ? "1" : "0");
                simulation.appendChild(adb);
            } catch (Exception e) {
                errors.add(handleBuildError("adb", e, omit_list));
            }

            // rom_build_info is written only when is_rom_executed is true; otherwise the tag is
            // absent rather than empty.
            if (is_rom_executed) {
                try {
                    Element rom_build_info = doc.createElement("rom_build_info");
                    rom_build_info.setTextContent(rom_string);
                    simulation.appendChild(rom_build_info);
                } catch (Exception e) {
                    errors.add(handleBuildError("rom_build_info", e, omit_list));
                }
            }


            try {
                appendSatellites(doc, simulation, satellites);
            } catch (Exception e) {
                errors.add(handleBuildError("satellites", e, omit_list));
            }

            // A null or empty tower list omits <pct> entirely; otherwise its count attribute
            // equals the number of <ct> children.
            if (cts != null && cts.size() > 0) {
                try {
                    Element cts_info = doc.createElement("pct");
                    cts_info.setAttribute("count", String.valueOf(cts.size()));
                    for (CellTowerInfo cti : cts) {
                        Element cti_node = doc.createElement("ct");
                        cti_node.setAttribute("cid", String.valueOf(cti.getCid()));
                        cti_node.setAttribute("mcc", String.valueOf(cti.getMcc()));
                        cti_node.setAttribute("mnc", String.valueOf(cti.getMnc()));
                        cti_node.setAttribute("lac", String.valueOf(cti.getLac()));
                        cti_node.setAttribute("ss", String.valueOf(cti.getSignalStrength()));
                        cti_node.setAttribute("age", String.valueOf(cti.getAge()));
                        cts_info.appendChild(cti_node);
                    }
                    simulation.appendChild(cts_info);
                } catch (Exception e) {
                    errors.add(handleBuildError("pct", e, omit_list));
                }
            }

            try {

                Element wifiadapter = doc.createElement("wifiadapter");
                wifiadapter.setAttribute("status", DeviceInfo.isWifiEnabled() ? "ON" : "OFF");
                String wifiscanning = "";
                // The scan attribute stays an empty string on API levels without the newer
                // location APIs, or when the check throws. That failure is only logged, so the
                // rest of <wifiadapter> is still written.
                if (AndroidVersion.hasNewLocationApis()) {
                    try {
                        wifiscanning = ((WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE)).isScanAlwaysAvailable() ? "ON" : "OFF";
                    } catch (Exception e) {
                        Logger.logWarning("Can not check wifi scanning permission. Details: " + e.getMessage());
                    }
                }

                wifiadapter.setAttribute("scan", wifiscanning);
                simulation.appendChild(wifiadapter);
            } catch (Exception e) {
                errors.add(handleBuildError("wifiadapter", e, omit_list));
            }

            try {
                Element cl = doc.createElement("cached_location");
                // Each map key becomes an element name, so a key that is not a legal XML name
                // throws and drops the whole <cached_location> section. Null locations are
                // skipped. elapsed is written as an empty string on older API levels, while mock
                // is omitted there altogether.
                if (cachedLocations != null && cachedLocations.size() > 0) {
                    for (Map.Entry<String, Location> ent : cachedLocations.entrySet()) {
                        Location l = ent.getValue();
                        if (l != null) {
                            Element le = doc.createElement(ent.getKey());
                            le.setAttribute("lat", String.valueOf(l.getLatitude()));
                            le.setAttribute("lon", String.valueOf(l.getLongitude()));
                            le.setAttribute("acc", String.valueOf(l.getAccuracy()));
                            le.setAttribute("alt", String.valueOf(l.getAltitude()));
                            le.setAttribute("speed", String.valueOf(l.getSpeed()));
                            le.setAttribute("bearing", String.valueOf(l.getBearing()));
                            if (AndroidVersion.hasElapsedRealtimeNanos())
                                le.setAttribute("elapsed", String.valueOf(l.getElapsedRealtimeNanos()));
                            else
                                le.setAttribute("elapsed", "");
                            if (AndroidVersion.hasNewLocationApis())
                                le.setAttribute("mock", l.isFromMockProvider() ? "1" : "0");
                            try {
                                // A failure while writing extras is reported as "extras", and the
                                // cached location element is still appended without them.
                                appendExtras(doc, l, le);
                            } catch (Exception e) {
                                errors.add(handleBuildError("extras", e, omit_list));
                            }
                            cl.appendChild(le);
                        }
                    }
                }
                simulation.appendChild(cl);
            } catch (GeorequestXMLOmittedException e) {
                throw e;
            } catch (Exception e) {
                errors.add(handleBuildError("cached_location", e, omit_list));
            }


            try {
                Element nmea = doc.createElement("nmea");
                // A utc of 0 is treated as no recorded sentence and leaves <nmea/> empty. When
                // isFix is false, only fix="0" and utc are written, without coordinates.
                if (lastNmeaFix != null && lastNmeaFix.getUtc() != 0) {
                    boolean isFix = lastNmeaFix.isFix();
                    if (isFix) {
                        nmea.setAttribute("lat", String.valueOf(lastNmeaFix.getLatitude()));
                        nmea.setAttribute("lon", String.valueOf(lastNmeaFix.getLongitude()));
                        nmea.setAttribute("acc", String.valueOf(lastNmeaFix.getAccuracy()));
                        nmea.setAttribute("alt", String.valueOf(lastNmeaFix.getAltitude()));
                        nmea.setAttribute("speed", String.valueOf(lastNmeaFix.getSpeed()));
                        nmea.setAttribute("bearing", String.valueOf(lastNmeaFix.getBearing()));

                        if (AndroidVersion.hasElapsedRealtimeNanos())
                            nmea.setAttribute("elapsed", String.valueOf(lastNmeaFix.getElapsedRealtimeNanos()));
                        else
                            nmea.setAttribute("elapsed", "");
                    }
                    nmea.setAttribute("fix", isFix ? "1" : "0");
                    nmea.setAttribute("utc", String.valueOf(lastNmeaFix.getUtc()));
                }
                simulation.appendChild(nmea);
            } catch (Exception e) {
                errors.add(handleBuildError("nmea", e, omit_list));
            }

            // Becomes true only if the external provider's latest sample has a non-zero response
            // code; it decides the removal after <simulation> is attached.
            boolean hasExternal = false;
            if (locationHistory != null && locationHistory.size() > 0) {
                // Writes one element per provider, named after its key, with a count and one
                // <data> child per sample in the history's iteration order. A failure is reported
                // under that provider's key and skips only that provider.
                for (Map.Entry<String, LocationHistory> ent : locationHistory.entrySet()) {
                    try {
                        String key = ent.getKey();
                        Element network = doc.createElement(key);
                        LocationHistory samples = ent.getValue();
                        network.setAttribute("count", String.valueOf(samples.size()));
                        for (LocationSample sample : samples) {
                            Element data = doc.createElement("data");
                            data.setAttribute("ts", String.valueOf(sample.getTimestamp()));
                            data.setAttribute("lat", String.valueOf(sample.getLocation().getLatitude()));
                            data.setAttribute("lon", String.valueOf(sample.getLocation().getLongitude()));
                            data.setAttribute("acc", String.valueOf(sample.getLocation().getAccuracy()));
                            data.setAttribute("alt", String.valueOf(sample.getLocation().getAltitude()));
                            data.setAttribute("speed", String.valueOf(sample.getLocation().getSpeed()));
                            data.setAttribute("bearing", String.valueOf(sample.getLocation().getBearing()));
                            if (AndroidVersion.hasElapsedRealtimeNanos())
                                data.setAttribute("elapsed", String.valueOf(sample.getLocation().getElapsedRealtimeNanos()));
                            else
                                data.setAttribute("elapsed", "");
                            if (AndroidVersion.hasNewLocationApis())
                                data.setAttribute("mock", sample.getLocation().isFromMockProvider() ? "1" : "0");
                            try {
                                appendExtras(doc, sample.getLocation(), data);
                            } catch (Exception e) {
                                errors.add(handleBuildError("extras", e, omit_list));
                            }
                            // Only samples under the external provider key also carry their
                            // request and response text as child elements.
                            if (ent.getKey().equals("ExternalLocationProvider")) {
                                Element request = doc.createElement("request");
                                request.setTextContent(sample.getRequest());
                                Element response = doc.createElement("response");
                                response.setTextContent(sample.getResponse());
                                data.appendChild(request);
                                data.appendChild(response);
                                // The test reads the history's latest sample rather than the
                                // current one, so every pass over that provider reaches the same
                                // answer.
                                if (ent.getValue().getLatest().getResponseCode() != 0) {
                                    hasExternal = true;
                                }
                            }
                            network.appendChild(data);
                        }
                        simulation.appendChild(network);
                    } catch (GeorequestXMLOmittedException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        errors.add(handleBuildError(ent.getKey(), ex, omit_list));
                    }
                }
            }

            try {
                Element events = doc.createElement("events");
                // A null journal throws here and is reported under "events". Each value's toString
                // is cut at the first '@'; for example, "com.x.Foo@1a2b" becomes "com.x.Foo",
                // while an empty string is written unchanged. A null field value throws and drops
                // the whole <events> element.
                for (Map.Entry<String, Map<String, Object>> e : eventJournal.entrySet()) {
                    Element event = doc.createElement("event");
                    for (Map.Entry<String, Object> field : e.getValue().entrySet()) {
                        String value = field.getValue().toString();
                        if (!TextUtils.isEmpty(value))
                            value = value.split("@")[0];
                        event.setAttribute(field.getKey(), value);
                    }
                    events.appendChild(event);
                }
                simulation.appendChild(events);
            } catch (Exception e) {
                errors.add(handleBuildError("events", e, omit_list));
            }

            rootNode.appendChild(simulation);

            // Drop the external provider history once its latest sample carries a non-zero response code.
            if (hasExternal) {
                // This removes the entry from the caller's map, so appendLocations, which reuses
                // the same map next, no longer treats the external provider as present.
                locationHistory.remove("ExternalLocationProvider");
            }
        } catch (GeorequestXMLOmittedException ex) {
            throw ex;
        } catch (Exception ex) {
            errors.add(handleBuildError("simulation", ex, omit_list));
        }
    }

    /**
     * Calls buildSimulation first, so its possible removal of the external provider entry is
     * already in effect for everything below. If the history has entries, the latest usable sample
     * of each provider is sorted into a gps, wifi or gsm element, and fallback elements and
     * significant locations follow. Otherwise only wifi and gps status elements are written.
     */
    public static void appendLocations(
            Document doc,
            Element rootNode,
            List<String> errors,
            List<String> omit_list,
            Map<String, Location> cachedLocations,
            Map<String, LocationHistory> locationHistory,
            LastFix lastNmeaFix,
            Map<String, String> locationServices,
            Map<String, Map<String, Object>> eventJournal,
            Map<Integer, SatelliteInfo> satellites,
            List<ProcessSnapshot.ProcessEntry> processList,
            int gps_acc_threshold,
            boolean server_allow_emulation,
            long wifi_scan_age,
            boolean use_new_wifi_scan,
            boolean scan_always_enabled,
            List<CellTowerInfo> cts,
            boolean battery_unrestricted,
            int retry_count,
            boolean is_rom_executed,
            String rom_output, boolean is_google_fused,
            List<String> significant_locations,
            int sw_error_code_existing_list
    ) throws GeorequestXMLOmittedException {
        buildSimulation(doc, rootNode, errors, omit_list, cachedLocations, locationHistory, lastNmeaFix, cts, locationServices, eventJournal, satellites, processList, battery_unrestricted, retry_count, is_rom_executed, rom_output);

        if (locationHistory != null && locationHistory.size() > 0) {
            locationHistory.containsKey(LocationManager.NETWORK_PROVIDER);
            boolean hasFused = locationHistory.containsKey("fused");
            boolean wifiAppended = false;
            boolean hasGsm = false;
            HashSet<String> appendedTags = new HashSet<String>();
            // The gps key maps to gps, keys other than gps, network and fused map to gsm, and
            // network or fused map to wifi or gsm by accuracy. With is_google_fused, fused is
            // skipped in favour of network; otherwise network is skipped whenever fused exists.
            for (String key : locationHistory.keySet()) {
                Logger.logDebug(String.format("Current location provider is [%s]", key));
                LocationSample sample = locationHistory.get(key).getLatest();
                // Only the latest sample of each provider is considered, and an unusable one
                // produces no element for that provider at all.
                if (sample.isUsable()) {
                    String tagName = null;
                    if (key.equals(LocationManager.GPS_PROVIDER)) {
                        tagName = "gps";
                    } else if (key.equals(LocationManager.NETWORK_PROVIDER) || key.equals("fused")) {
                        if (is_google_fused) {
                            if (key.equals("fused")) {
                                continue;
                            }
                        } else {
                            if (key.equals(LocationManager.NETWORK_PROVIDER) && hasFused) {
                                continue;
                            }
                        }
                        // With gps_acc_threshold 50, an accuracy of 25 gives wifi and 120 gives
                        // gsm. An external provider entry while the server disallows emulation
                        // forces wifi whatever the accuracy.
                        if (((sample != null && sample.getLocation() != null) ? sample.getLocation().getAccuracy() : 0) <= gps_acc_threshold || (locationHistory.containsKey("ExternalLocationProvider") && !server_allow_emulation)) {
                            tagName = "wifi";
                        } else {
                            hasGsm = true;
                            tagName = "gsm";
                        }
                    } else {
                        hasGsm = true;
                        tagName = "gsm";
                    }
                    // Only the first provider to produce a tag writes it, so when two providers
                    // map to the same tag, the map's iteration order decides which sample is sent.
                    if (sample != null && !appendedTags.contains(tagName)) {
                        try {
                            Element location = doc.createElement(tagName);
                            setLocationAttributes(location, sample, providerLabel(sample), eventJournal);
                            if (tagName.equals("wifi")) {
                                // On failure, wifiAppended is still set before rethrowing, so no
                                // fallback wifi status is added later, while the catch below
                                // reports "wifi" and the element is not appended. Without
                                // use_new_wifi_scan, the element carries only the location
                                // attributes.
                                if (use_new_wifi_scan) {
                                    try {
                                        location.setAttribute("ts", String.valueOf(wifi_scan_age));
                                        appendWifiAccessPoints(doc, location, scan_always_enabled);
                                    } catch (Exception ex) {
                                        wifiAppended = true;
                                        throw ex;
                                    }
                                }
                                wifiAppended = true;
                            }
                            rootNode.appendChild(location);
                            appendedTags.add(tagName);
                        } catch (Exception ex) {
                            errors.add(handleBuildError(tagName, ex, omit_list));
                        }
                    }
                }
            }

            // failsafe for gsm location
            if (!hasGsm && !appendedTags.contains("gsm") && server_allow_emulation) {
                try {
                    // Added only when no provider was classified as gsm and the server allows
                    // emulation. err is 204 when the network provider is disabled, otherwise 203.
                    Element gsm_failsafe = doc.createElement("gsm");
                    LocationManager lm = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);
                    if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        gsm_failsafe.setAttribute("err", "204");
                    } else {
                        gsm_failsafe.setAttribute("err", "203");
                    }
                    rootNode.appendChild(gsm_failsafe);
                    appendedTags.add("gsm");
                } catch (Exception ex) {
                    errors.add(handleBuildError("gsm", ex, omit_list));
                }
            }

            // appendWifiStatus writes nothing when a wifi element already exists. The last
            // argument is true when a network or fused provider exists but no wifi element was
            // attached; it suppresses the err attribute and lets access points be listed.
            boolean wifiAvailable = appendedTags.contains("wifi");
            try {
                if (is_google_fused) {
                    if (!locationHistory.containsKey(LocationManager.NETWORK_PROVIDER)) {
                        appendWifiStatus(wifiAvailable, doc, rootNode, scan_always_enabled, use_new_wifi_scan, false);
                    } else if (!wifiAppended) {
                        appendWifiStatus(wifiAvailable, doc, rootNode, scan_always_enabled, use_new_wifi_scan, true);
                    }
                } else {
                    if (!locationHistory.containsKey(LocationManager.NETWORK_PROVIDER) && !locationHistory.containsKey("fused")) {
                        appendWifiStatus(wifiAvailable, doc, rootNode, scan_always_enabled, use_new_wifi_scan, false);
                    } else if (!wifiAppended) {
                        appendWifiStatus(wifiAvailable, doc, rootNode, scan_always_enabled, use_new_wifi_scan, true);
                    }
                }
            } catch (Exception ex) {
                errors.add(handleBuildError("wifi", ex, omit_list));
            }

            try {
                // The gps tag is produced only from the gps key, so in this branch hasGps is false
                // and the status element is always written. When the gps key exists but its sample
                // is unusable, neither a gps element nor a status is written.
                if (!locationHistory.containsKey(LocationManager.GPS_PROVIDER)) {
                    boolean hasGps = appendedTags.contains("gps");
                    appendGpsStatus(hasGps, doc, rootNode);
                }

            } catch (Exception ex) {
                errors.add(handleBuildError("gps", ex, omit_list));
            }

            try {
                // Significant locations are written only in this branch; an empty history never
                // produces them.
                appendSignificantLocations(doc, rootNode, significant_locations, sw_error_code_existing_list);
            } catch (Exception ex) {
                errors.add(handleBuildError("significant_locations", ex, omit_list));
            }
        } else {
            // no location history
            try {
                // Without any history, both status elements are written with their err codes, and
                // no access points are listed because the last argument is false.
                appendWifiStatus(false, doc, rootNode, scan_always_enabled, use_new_wifi_scan, false);
            } catch (Exception ex) {
                errors.add(handleBuildError("wifi", ex, omit_list));
            }
            try {
                appendGpsStatus(false, doc, rootNode);
            } catch (Exception ex) {
                errors.add(handleBuildError("gps", ex, omit_list));
            }
        }
    }

    /**
     * A null scan list gives wps="0" and no <access_points> child. The GeofenceEvent fields are
     * mapped by position: id to macAddress, code to signalStrength, timestamp to age, radius to
     * frequency, and label to ssid, with characters not allowed in XML replaced by "?".
     */
    private static void appendWifiAccessPoints(Document doc, Element location, boolean adapter_auto_on) {
        List<GeofenceEvent> wps = getWifiAccessPoints();
        location.setAttribute("wps", String.valueOf(wps != null ? wps.size() : 0));
        if (wps != null) {
            Element apNode = doc.createElement("access_points");
            apNode.setAttribute("adapter_auto_on", adapter_auto_on ? "1" : "0");
            for (GeofenceEvent wp : wps) {
                Element ap = doc.createElement("ap");
                ap.setAttribute("macAddress", wp.getId());
                ap.setAttribute("signalStrength", String.valueOf(wp.getCode()));
                ap.setAttribute("age", String.valueOf(wp.getTimestamp()));
                ap.setAttribute("frequency", String.valueOf(wp.getRadius()));
                ap.setAttribute("ssid", sanitizeXml(wp.getLabel(), "?"));
                apNode.appendChild(ap);
            }
            location.appendChild(apNode);
        }
    }

    /**
     * Writes an empty <gps> element only when no gps location was attached: err 204 if the GPS
     * provider is disabled, otherwise 203.
     */
    private static void appendGpsStatus(boolean hasGps, Document doc, Element rootNode) {
        if (!hasGps) {
            LocationManager lm = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);
            Element gps = LocationXmlBuilder.createTextElement(doc, "gps", "");
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gps.setAttribute("err", "204");
            } else {
                gps.setAttribute("err", "203");
            }
            rootNode.appendChild(gps);
        }
    }

    /**
     * When hasFused is true, the element gets no err attribute. Otherwise err is 204 if either the
     * wifi adapter or the network provider is off, and 203 when both are on. Access points are
     * attached only when include_aps is set.
     */
    private static void appendWifiStatus(boolean hasWifi, Document doc, Element rootNode, boolean scan_always_enabled, boolean include_aps, boolean hasFused) {
        if (!hasWifi) {
            Element wifi = LocationXmlBuilder.createTextElement(doc, "wifi", "");
            if (!hasFused) {
                LocationManager lm = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);
                AppContext.getContext();
                WifiManager wifiMan = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);
                if (!wifiMan.isWifiEnabled() || !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    wifi.setAttribute("err", "204");
                } else {
                    wifi.setAttribute("err", "203");
                }
            }
            if (include_aps) {
                appendWifiAccessPoints(doc, wifi, scan_always_enabled);
            }
            rootNode.appendChild(wifi);
        }
    }

    /**
     * Any parse failure returns an empty map. Each direct element child of the root becomes an
     * entry: name to first child's value, plus name_attr to each attribute value. For example,
     * <r><status code="1">OK</status></r> gives status="OK" and status_code="1". Deeper elements
     * are not visited, and repeated names keep the last value.
     */
    public static HashMap<String, String> parseResponse(InputStream response) {
        HashMap<String, String> ret = new HashMap<String, String>();
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Refusing DOCTYPE declarations prevents the reply from declaring entities that the
            // parser would otherwise expand.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // not supported by every parser implementation
        }
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            doc = db.parse(response);
            errorCode = 0;
        } catch (Exception ex) {
            // errorCode is static: after a parse failure, every later location tag reports err="8"
            // through setLocationAttributes until a response parses again.
            errorCode = 8;
            Logger.logException(ex, "An exception occurred while getting a server response. Details: {0}", ex.getMessage());
        }
        // Both checks are needed because db stays set when parse itself throws, leaving doc null.
        if (db != null && doc != null) {
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            if (nodes.getLength() > 0) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if (node instanceof Element) {
                        Element element = (Element) node;
                        // The value is the node value of the first child: the text when it is a
                        // text node, but null when the first child is an element or a comment.
                        if (element.hasChildNodes()) {
                            ret.put(element.getNodeName(), element.getFirstChild().getNodeValue());
                        }

                        if (element.hasAttributes()) {
                            NamedNodeMap attributes = element.getAttributes();
                            for (int j = 0; j < attributes.getLength(); j++) {
                                ret.put(MessageFormat.format("{0}_{1}", element.getNodeName(), attributes.item(j).getNodeName()), attributes.item(j).getNodeValue());
                            }
                        }

                    }
                }
            }
        }
        return ret;
    }

    /**
     * The element always gets exactly one text child, which is empty when value is null.
     */
    public static Element createTextElement(Document doc, String tagName, String value) {
        Element element = doc.createElement(tagName);
        if (value == null) {
            element.appendChild(doc.createTextNode(""));
        } else {
            element.appendChild(doc.createTextNode(value));
        }
        return element;
    }

    /**
     * Joins the items with commas and then deletes the single trailing comma; for example,
     * ["a","b"] becomes "a,b". Null or empty input gives "", and a null item is written as "null".
     */
    public static String joinList(List<String> list) {
        StringBuilder sb = null;
        if (list != null && !list.isEmpty()) {
            sb = new StringBuilder();
            for (String item : list) {
                sb.append(item).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        if (sb == null) {
            return "";
        }
        return sb.toString();
    }

    /**
     * Callers must pass a sample with a non-null location. elapsed_since_geolocation_start
     * converts the sample's elapsed nanoseconds to milliseconds and subtracts the stored start.
     * For example, 5,000,000,000 ns with a stored 4200 gives 800.
     */
    static void setLocationAttributes(Element location, LocationSample sample, String id,
                                      Map<String, Map<String, Object>> eventJournal) {
        location.setAttribute("lat", String.valueOf(sample.getLocation().getLatitude()));
        location.setAttribute("lon", String.valueOf(sample.getLocation().getLongitude()));
        location.setAttribute("acc", String.valueOf(sample.getLocation().getAccuracy()));
        location.setAttribute("alt", String.valueOf(sample.getLocation().getAltitude()));
        location.setAttribute("id", id);
        // Writes the shared static errorCode, which is 0 unless the last response parse failed.
        location.setAttribute("err", String.valueOf(errorCode));
        if (AndroidVersion.hasElapsedRealtimeNanos()) {
            long geoStart = DeviceInfo.getStoredLong(eventJournal, "geolocation.start");
            location.setAttribute("elapsed_since_geolocation_start",
                    "" + (sample.getLocation().getElapsedRealtimeNanos() / 1000000L - geoStart));
        }
    }

    /**
     * Writes a <conf_req> root carrying the key, token, hardware id and API level, then one
     * <setting> per SettingKey in enum order, followed by a fixed "system_error_codes" setting. A
     * failure before the writer exists returns "". A failure during transform returns whatever the
     * writer already holds.
     */
    public static String buildConfigRequest(String apiKey, String identifier, String hardwareId) {
        String output = "";
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        StringWriter writer = null;
        try {
            DocumentBuilder b = docFactory.newDocumentBuilder();
            Document doc = b.newDocument();
            org.w3c.dom.Element configRequest = doc.createElement("conf_req");
            configRequest.setAttribute("akey", apiKey);
            configRequest.setAttribute("token", identifier);
            configRequest.setAttribute("mac", hardwareId);
            configRequest.setAttribute("api_level", Build.VERSION.SDK_INT + "");
            doc.appendChild(configRequest);
            org.w3c.dom.Element settings = doc.createElement("settings");
            SettingKey[] keys = SettingKey.values();
            for (SettingKey k : keys) {
                Element setting = doc.createElement("setting");
                setting.setAttribute("id", k.getKeyName());
                settings.appendChild(setting);
            }

            Element setting = doc.createElement("setting");
            setting.setAttribute("id", "system_error_codes");
            setting.setAttribute("solution", "android");
            settings.appendChild(setting);

            configRequest.appendChild(settings);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
        } catch (ParserConfigurationException e) {
            Logger.logException(e, "An exception occurred while creating a config request. Details: {0}", e.getMessage());
        } catch (TransformerConfigurationException e) {
            Logger.logException(e, "An exception occurred while creating a config request. Details: {0}", e.getMessage());
        } catch (TransformerException e) {
            Logger.logException(e, "An exception occurred while creating a config request. Details: {0}", e.getMessage());
        }
        if (writer != null) {
            output = writer.toString();
        }
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            Logger.logException(e, "An exception occured while creating a config request. Details: {0}", e.getMessage());
        }
        return output;
    }

    /**
     * Both access-point paths read their scan results only through this method.
     */
    static List<GeofenceEvent> getWifiAccessPoints() {
        return DeviceInfo.getScanResultList();
    }

    public static String sanitizeXml(String str, String subst) {
        return str == null ? null : str.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\u1000-\\u10FF]", subst);
    }

    /**
     * A null list writes nothing, and an empty list writes an empty element. Each entry must hold
     * at least ten ';'-separated fields in this fixed order: provider, acc, alt, bearing, lat,
     * lon, speed, date, elapsed and mock. Fewer fields throw, and the caller drops the whole
     * element, while extra fields are ignored. err is written only when non-zero.
     */
    private static void appendSignificantLocations(Document doc,
                                                  Element rootNode,
                                                  List<String> significant_locations,
                                                  int sw_error_code_existing_list) {
        if (significant_locations != null) {
            Element nodes = doc.createElement("significant_locations");
            if (sw_error_code_existing_list != 0) {
                nodes.setAttribute("err", sw_error_code_existing_list + "");
            }
            for (int i = 0; i < significant_locations.size(); i++) {
                Element value = doc.createElement("location");
                String[] props = significant_locations.get(i).split(";");

                value.setAttribute("provider", props[0]);
                value.setAttribute("acc", props[1]);
                value.setAttribute("alt", props[2]);
                value.setAttribute("bearing", props[3]);
                value.setAttribute("lat", props[4]);
                value.setAttribute("lon", props[5]);
                value.setAttribute("speed", props[6]);
                value.setAttribute("date", props[7]);
                value.setAttribute("elapsed", props[8]);
                value.setAttribute("mock", props[9]);

                nodes.appendChild(value);
            }

            // The element is attached only after every entry parsed, so one short entry drops all
            // significant locations rather than just itself.
            rootNode.appendChild(nodes);
        }
    }

}
