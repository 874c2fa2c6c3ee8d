package com.velvetec.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvetec.core.LocationHistory;
import com.velvetec.geofence.CellTowerCache;
import com.velvetec.geofence.CellTowerInfo;
import com.velvetec.geofence.GatedSampler;
import com.velvetec.geofence.GeofenceManager;
import com.velvetec.geofence.PassiveLocationManager;
import com.velvetec.geofence.SatelliteInfo;
import com.velvetec.network.GeoEngineClient;
import com.velvetec.trueip.AndroidVersion;
import com.velvetec.trueip.AppContext;
import com.velvetec.trueip.DeviceInfo;
import com.velvetec.trueip.FileStorage;
import com.velvetec.trueip.LocationXmlBuilder;
import com.velvetec.trueip.Logger;
import com.velvetec.trueip.ProcessSnapshot;
import com.velvetec.trueip.TrueIpCellularRequest;
import com.velvetec.trueip.TrueIpRequest;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runs one geolocation for the app: scans the location, builds the geolocation request with the
 * licence, user and custom fields, sends it to the geolocation engine and hands the engine's
 * geopacket, or an error, to the listener. It also keeps the cell tower cache, the passive
 * location log and the TrueIp lookups that go into the request, and applies the engine's settings.
 */
public class VelveTecClient implements IVelveTecClient, ClientCallbacks {
    /**
     * Used for both TrueIp lookups and the engine request: 30 000 ms, that is 30 seconds each.
     */
    private static final int TIMEOUT_MS = 30000;

    private final Context context;
    /**
     * Scan results, TrueIp replies and the engine reply all arrive here as messages and are
     * handled on the main thread, whatever thread posted them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return onMessage(msg);
        }
    });
    private final ClientConfig config = new ClientConfig();
    /**
     * Insertion order is kept, so the fields go into the request in the order they were put.
     */
    private final Map<String, String> customFields = new LinkedHashMap<>();
    private final Map<String, String> clientData = new HashMap<>();
    private final Map<String, Map<String, Object>> timings = new LinkedHashMap<>();
    private final PassiveLocationManager passiveLocations = new PassiveLocationManager();
    private VelveTecClientListener listener;
    private VelveTecClientDeviceConfigListener deviceConfigListener;
    private String userId;
    private String license;
    private String geolocationReason;
    private GatedSampler scanner;
    private CellTowerCache towers;
    private String trueIp;
    private String trueIpCellular;

    /**
     * A null activity leaves context null, and requestGeolocation then fails with UNEXPECTED. Only
     * the application context is kept, not the activity.
     */
    public VelveTecClient(Activity activity) {
        if (activity != null) {
            AppContext.setContext(activity);
        }
        context = activity != null ? activity.getApplicationContext() : null;
    }

    public void setEventListener(VelveTecClientListener listener) {
        this.listener = listener;
    }

    public void setDeviceConfigEventListener(VelveTecClientDeviceConfigListener listener) {
        this.deviceConfigListener = listener;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setGeolocationReason(String reason) {
        this.geolocationReason = reason;
    }

    /** Name/value pairs sent with the request, e.g. the app's transaction id. */
    public Map<String, String> getCustomFields() {
        return customFields;
    }

    @Override
    public VelveTecClientListener getGeolocationListener() {
        return listener;
    }

    @Override
    public Map<String, String> getClientData() {
        return clientData;
    }

    @Override
    public Map<String, Map<String, Object>> getTimings() {
        return timings;
    }

    /**
     * Starts a geolocation; the outcome reaches the listener on the main thread. May be called
     * again, e.g. after setLicense.
     */
    public void requestGeolocation() {
        if (context == null) {
            fail(Error.UNEXPECTED, "There is no activity to run the geolocation in.");
            return;
        }
        // Both services are reported as off. A listener returning true stops the failure report;
        // either way no scan starts.
        if (!AndroidVersion.isLocationServicesEnabled(context)) {
            Set<LocationServiceType> disabled = EnumSet.of(LocationServiceType.GPS, LocationServiceType.NETWORK);
            if (deviceConfigListener == null || !deviceConfigListener.onLocationServicesDisabled(disabled)) {
                fail(Error.LOCATION_SERVICES_DISABLED, Error.LOCATION_SERVICES_DISABLED.getMessage());
            }
            return;
        }
        // The lookups run alongside the scan. A reply that arrives after the request is built
        // leaves that request with the earlier value, or none.
        startTrueIp();
        startCaches();
        try {
            // Built once and reused by later calls; missing permissions are reported and end this
            // call.
            if (scanner == null) {
                scanner = new GatedSampler(handler, this);
            }
        } catch (PermissionNotGrantedException e) {
            fail(e.getCode(), e.getMessage());
            return;
        }
        // This scan uses the settings from the last successful engine reply, and ClientConfig's
        // own values before any reply.
        scanner.setSettings(config);
        scanner.applyConfig(config);
        scanner.sample();
    }

    private void startTrueIp() {
        String url = ClientConfig.getTrueIpUrl();
        if (url == null) {
            return;
        }
        TrueIpRequest plain = new TrueIpRequest();
        plain.setUrlString(url);
        plain.start(handler, TIMEOUT_MS);
        // create may give null; then only the plain lookup runs.
        TrueIpCellularRequest cellular = TrueIpCellularRequest.create();
        if (cellular != null) {
            cellular.setUrlString(url);
            cellular.start(handler, TIMEOUT_MS);
        }
    }

    private void startCaches() {
        if (towers == null) {
            try {
                // 5 * 60 * 1000 = 300 000 ms, five minutes. Without the permission towers stays
                // null, the request carries no towers, and the next call tries again.
                towers = new CellTowerCache(5 * 60 * 1000L);
            } catch (PermissionNotGrantedException e) {
                Logger.warn("Cell towers are not collected. Details: " + e.getMessage());
            }
        }
        if (passiveLocations.canStart()) {
            passiveLocations.removeUpdates();
            passiveLocations.requestUpdates();
        }
    }

    private boolean onMessage(Message msg) {
        switch (msg.what) {
            // Scan results: provider name mapped to its samples, with the retry count in arg1.
            case 101:
            case 103:
                @SuppressWarnings("unchecked")
                Map<String, LocationHistory> samples = (Map<String, LocationHistory>) msg.obj;
                sendToEngine(samples, msg.arg1);
                return true;
            case 110:
                trueIp = (String) msg.obj;
                return true;
            case 118:
                trueIpCellular = (String) msg.obj;
                return true;
            // The engine's reply map, with a transport error code in arg1.
            case 100:
                @SuppressWarnings("unchecked")
                Map<String, String> reply = (Map<String, String>) msg.obj;
                onEngineReply(reply, msg.arg1);
                return true;
            // Returning false leaves any other message to the Handler itself.
            default:
                return false;
        }
    }

    private void sendToEngine(Map<String, LocationHistory> samples, int retryCount) {
        String request;
        try {
            // A build failure is reported as UNEXPECTED and nothing is sent.
            request = buildRequest(samples, retryCount);
        } catch (Exception e) {
            fail(Error.UNEXPECTED, "Can not build the geolocation request. Details: " + e.getMessage());
            return;
        }
        GeoEngineClient engine = new GeoEngineClient(handler, null);
        if (ClientConfig.getEngineUrl() != null) {
            engine.setServerUrl(ClientConfig.getEngineUrl());
        }
        engine.setTimeout(TIMEOUT_MS);
        engine.sendRequest(request, false);
    }

    /**
     * Uses scanner, so only valid after requestGeolocation has created it; samples must not be
     * null.
     */
    String buildRequest(Map<String, LocationHistory> samples, int retryCount) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("geo_req");
        // Unset values are sent as empty attributes rather than left out.
        root.setAttribute("license", license == null ? "" : license);
        root.setAttribute("user_id", userId == null ? "" : userId);
        root.setAttribute("reason", geolocationReason == null ? "" : geolocationReason);
        doc.appendChild(root);
        Element fields = doc.createElement("custom_fields");
        for (Map.Entry<String, String> field : customFields.entrySet()) {
            Element f = LocationXmlBuilder.createTextElement(doc, "field", field.getValue());
            f.setAttribute("name", field.getKey());
            fields.appendChild(f);
        }
        root.appendChild(fields);
        root.appendChild(LocationXmlBuilder.createTextElement(doc, "true_ip", trueIp));
        root.appendChild(LocationXmlBuilder.createTextElement(doc, "true_ip_cellular", trueIpCellular));

        // Collects the names of tags that were left out; they go into the omitted attribute only
        // when there is at least one.
        List<String> errors = new ArrayList<>();
        // No scanner handle means no satellites: an empty map, not null.
        Map<Integer, SatelliteInfo> satellites = scanner.getHandle() != null
                ? scanner.getHandle().getSatellites() : Collections.<Integer, SatelliteInfo>emptyMap();
        List<CellTowerInfo> cts = towers != null ? towers.getTowers() : null;
        LocationXmlBuilder.appendLocations(doc, root, errors, new ArrayList<String>(),
                scanner.getLastLocations(), samples, scanner.getLastFix(), clientData, timings, satellites,
                new ArrayList<ProcessSnapshot.ProcessEntry>(), config.getMaxNetworkAccuracy(), false, 0L, true, false,
                cts, false, retryCount, false, "", samples.containsKey("fused"),
                FileStorage.readList(context, "significant_locations"), 0);
        if (!errors.isEmpty()) {
            root.setAttribute("omitted", LocationXmlBuilder.joinList(errors));
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private void onEngineReply(Map<String, String> reply, int errorCode) {
        // A transport error code in arg1 wins over the reply; no reply with no such code counts as
        // SERVER_COMMUNICATION.
        if (reply == null || errorCode != Error.NONE.getCode()) {
            fail(errorCode != Error.NONE.getCode() ? DeviceInfo.errorFromCode(errorCode) : Error.SERVER_COMMUNICATION,
                    "The geolocation engine did not answer.");
            return;
        }
        int code;
        try {
            // A missing or non-numeric error_code throws here and is read as UNEXPECTED.
            code = Integer.parseInt(reply.get("error_code").trim());
        } catch (Exception e) {
            code = Error.UNEXPECTED.getCode();
        }
        if (code != Error.NONE.getCode()) {
            Error error = DeviceInfo.errorFromCode(code);
            // A code that maps back to NONE is reported as UNEXPECTED, so a failure never reaches
            // the listener as NONE.
            fail(error == Error.NONE ? Error.UNEXPECTED : error, reply.get("error_message"));
            return;
        }
        // Stored first, so the next requestGeolocation scans with the engine's settings.
        config.putSettings(reply);
        String regions = config.getSetting(SettingKey.MONITORING_REGIONS);
        // Regions are replaced only when the reply carries them.
        if (regions != null) {
            GeofenceManager.getInstance().updateRegions(regions);
        }
        if (listener != null) {
            // geopacket is null when the reply has no such entry.
            listener.onGeolocationAvailable(reply.get("geopacket"));
        }
    }

    private void fail(Error error, String message) {
        // Without a listener the failure is dropped.
        if (listener != null) {
            listener.onGeolocationFailed(error, message);
        }
    }

}
