/*
 * Keeps up to five of a configured set of circular regions registered as Play Services geofences,
 * and records enter and exit transitions for them in a JSON file. updateRegions validates and
 * parses a region string, then asks the fused location client for one fix. That fix triggers
 * addGeofences, which picks the nearest regions and adds them plus one exit-only area around the
 * fix. Transition callbacks strip the package-name prefix from request ids and update the stored
 * RegionState list, with each read and write of the file done under one lock. One cached
 * PendingIntent ties add and remove calls to the same broadcast receiver.
 */
package com.velvetec.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvetec.client.VelveTecClientBroadcastReceiver;
import com.velvetec.trueip.AndroidVersion;
import com.velvetec.trueip.AppContext;
import com.velvetec.trueip.FileStorage;
import com.velvetec.trueip.GeoUtils;
import com.velvetec.trueip.Logger;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager {

    /**
     * Created on the first getInstance call and shared after that.
     */
    private static GeofenceManager instance;

    /**
     * Package name plus "_", set in updateRegions and prepended to every geofence request id; the
     * transition callbacks strip it again to recover the plain region ids.
     */
    String requestIdPrefix = "";

    /**
     * The raw region string last accepted by updateRegions; isKeyChanged compares against it so
     * that sending the same string again does nothing.
     */
    String regionsKey;

    /**
     * Regions parsed from regionsKey; findRegion looks transitions up here, so an id not in this
     * list is never recorded.
     */
    List<MonitoredRegion> regions = new ArrayList<>();

    /**
     * The regions chosen for the current registration, at most five, nearest first.
     */
    List<MonitoredRegion> matchedRegions = new ArrayList<>();

    GeofencingClient geofencingClient;

    FusedLocationProviderClient locationClient;

    private LocationCallback locationCallback;

    /**
     * Fix from the latest one-shot location request; it is both the centre of the monitoring area
     * and the origin for distance ranking.
     */
    private Location lastLocation;

    /**
     * Built once and reused, so removeGeofences targets the same intent the geofences were added
     * with.
     */
    PendingIntent geofencePendingIntent;

    /**
     * Guards the read-modify-write of the persisted state file in every public method that touches
     * it.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Starts true; updateRegions recomputes it on every call before any other check.
     */
    private boolean backgroundLocationEnabled = true;


    private GeofenceManager() {
    }

    /**
     * Returns false when both key and regionsKey are null or empty, or when they are equal, so
     * null and "" count as the same key. For example, regionsKey "{a,1.0,2.0,3}" with the same key
     * gives false, and any other text gives true.
     */
    private boolean isKeyChanged(String key) {
        boolean keyChanged = true;
        if (TextUtils.isEmpty(key) && TextUtils.isEmpty(regionsKey)) {
            keyChanged = false;
        } else if (!TextUtils.isEmpty(key) && key.equals(regionsKey))
            keyChanged = false;
        return keyChanged;
    }

    public static GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    /**
     * Runs from the location callback once lastLocation is set; when no region lies within range
     * of the fix, nothing is registered.
     */
    private void addGeofences() {
        if (null == AppContext.getContext() || geofencingClient == null)
            return;

        Context context = AppContext.getContext();
        matchedRegions = findNearestRegions(lastLocation, regions);
        if (matchedRegions.isEmpty())
            return;

        // The list is sorted nearest first, so the last item is the farthest selected region. The
        // outer area reaches from the current location to that region's edge, from inside it too.
        // For example, a centre 3000 m away with radius 500 gives 2500, and one 100 m away 400.
        MonitoredRegion lastItem = matchedRegions.get(matchedRegions.size() - 1);
        float radius = (float) Math.abs(GeoUtils.distance(
                lastLocation.getLatitude(),
                lastItem.getLatitude(),
                lastLocation.getLongitude(),
                lastItem.getLongitude()) - lastItem.getRadius());

        // Each selected region fires on both enter and exit and never expires, so it stays
        // registered until removeGeofences.
        List<Geofence> geofences = new ArrayList<>();
        for (MonitoredRegion reg : matchedRegions) {
            geofences.add(new Geofence.Builder()
                    .setRequestId(requestIdPrefix + reg.getId())
                    .setCircularRegion(
                            reg.getLatitude(),
                            reg.getLongitude(),
                            reg.getRadius())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }

        // Area around the current location reaching up to the edge of the farthest selected region
        Geofence lastArea = new Geofence.Builder()
                .setRequestId(requestIdPrefix + "MONITORING_AREA_ID")
                .setCircularRegion(
                        lastLocation.getLatitude(),
                        lastLocation.getLongitude(),
                        radius).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
        // One request carries at most six geofences: up to five regions and this area.
        geofences.add(lastArea);

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, regions the device is already inside report an enter as soon
        // as they are added, so onGeofencesEntered records them without any movement.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);

        // The result arrives asynchronously; a failure is only logged, and matchedRegions already
        // holds the selection either way.
        geofencingClient.addGeofences(builder.build(), getGeofencePendingIntent(context))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger.info("Regions monitoring - Geofences added");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.exception(e, "Regions monitoring - Adding geofences failed. Details: " + e.getMessage(),
                                new Object[0]);
                    }
                });
    }

    /**
     * Returns null when there is no context, when the file content is empty, or when parsing
     * fails; callers treat null as no stored states.
     */
    private List<RegionState> readMonitoredRegions() {
        if (null == AppContext.getContext())
            return null;

        Context context = AppContext.getContext();
        String json = FileStorage.readFile(context, "monitored_regions_file.txt");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jArr = new JSONArray(json);
                return parseRegions(jArr);
            } catch (JSONException e) {
                Logger.exception(e, "Couldn't parse monitored regions from json:" + json, new Object[0]);
            }
        }
        return null;
    }

    /**
     * Requests a stream of low-power updates but keeps only the first: the callback stores the
     * fix, unregisters itself and calls addGeofences. Returns early until updateRegions has
     * created geofencingClient.
     */
    private void startLocationUpdates() {
        if (null == geofencingClient || null == AppContext.getContext())
            return;

        Context context = AppContext.getContext();

        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        // Each call replaces any earlier callback; the removal inside uses this, the instance that
        // actually received the result.
        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (null != locationResult) {
                    lastLocation = locationResult.getLastLocation();
                    locationClient.removeLocationUpdates(this);
                    addGeofences();
                }
            }
        };

        final LocationRequest locationRequest = LocationRequest.create();
        // A 100 ms interval with low-power priority gets a first fix quickly; later updates are
        // cancelled in the callback anyway.
        locationRequest.setInterval(100L);
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        locationRequest.setFastestInterval(100L);
        // The main looper delivers the result on the main thread, so addGeofences runs there too.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }


    /**
     * Removes every geofence registered with the shared PendingIntent, the monitoring area
     * included; completion is asynchronous and only logged.
     */
    private void removeGeofences() {
        if (null == geofencingClient || null == AppContext.getContext())
            return;

        Context context = AppContext.getContext();

        geofencingClient.removeGeofences(getGeofencePendingIntent(context))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger.info("Geofences removed");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Logger.exception(e, "Removing geofences failed - " + e.getMessage(), new Object[0]);
                    }
                });
    }

    /**
     * Returns the persisted enter and exit states, or null when none can be read.
     */
    public List<RegionState> getMonitoredRegions() {
        try {
            lock.lock();
            return readMonitoredRegions();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Order matters here: permission is checked first and unchanged strings are ignored. An empty
     * string clears everything. An invalid one is dropped without touching regionsKey, so the
     * current geofences stay and the same text is checked again next time.
     */
    public void updateRegions(String regionsStr) {
        if (null == AppContext.getContext())
            return;

        Context context = AppContext.getContext();

        // ACCESS_BACKGROUND_LOCATION exists from Android 10; on earlier versions background access
        // comes with the location permission, hence true.
        if (AndroidVersion.isQOrLater()) {
            backgroundLocationEnabled = context.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") ==
                    PackageManager.PERMISSION_GRANTED;
        } else {
            backgroundLocationEnabled = true;
        }

        // Without background permission nothing changes, not even for an empty string.
        if (!backgroundLocationEnabled || !isKeyChanged(regionsStr))
            return;

        if (geofencingClient == null) {
            geofencingClient = LocationServices.getGeofencingClient(context);
        }
        // The prefix is set before any add or remove so that request ids seen in callbacks can be
        // stripped back to region ids.
        requestIdPrefix = context.getPackageName() + "_";

        if (TextUtils.isEmpty(regionsStr)) {
            removeGeofences();
            regions.clear();
            regionsKey = regionsStr;
            return;
        } else if (!isValidRegionsFormat(regionsStr)) {
            return;
        }

        // Old geofences are removed only when a previous non-empty set existed. regionsKey changes
        // before parsing, so a string that later fails parsing is still remembered and not
        // retried.
        if (!TextUtils.isEmpty(regionsKey)) {
            removeGeofences();
            regions.clear();
        }
        regionsKey = regionsStr;
        regions = parseRegionsString(regionsStr);

        if (regions.isEmpty())
            return;

        // Geofences are added later, from the location callback, not here.
        startLocationUpdates();

    }


    /**
     * Pairs a region with its distance to the fix so that regions can be sorted by distance.
     */
    private class RegionDistance implements Comparable<RegionDistance> {
        private MonitoredRegion region;
        private double distance;

        public void setRegion(MonitoredRegion region) {
            this.region = region;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        @Override
        public int compareTo(RegionDistance o) {
            // Orders by ascending distance; Collections.sort is stable, so regions at equal
            // distances keep their input order.
            return distance == o.distance ? 0 : distance > o.distance ? 1 : -1;
        }
    }


    // Up to 5 regions whose edge is closer than 10000 to the location, nearest first
    private List<MonitoredRegion> findNearestRegions(Location location, List<MonitoredRegion> regions) {
        List<RegionDistance> distList = new ArrayList<>();
        for (MonitoredRegion reg : regions) {
            // Distance from the fix to the region's edge is the centre distance minus the radius,
            // clamped to 0 when the fix is inside. For example, a centre 1200 away with radius 200
            // gives 1000 and is kept, while a centre 10500 away with radius 400 gives 10100 and is
            // dropped.
            double distance = GeoUtils.distance(location.getLatitude(), reg.getLatitude(),
                    location.getLongitude(), reg.getLongitude()) - reg.getRadius();
            if (distance < 0) {
                distance = 0;
            }
            if (distance < 10000.0) {
                RegionDistance rd = new RegionDistance();
                rd.setRegion(reg);
                rd.setDistance(distance);
                distList.add(rd);
            }
        }

        List<MonitoredRegion> res = new ArrayList<>();
        if (!distList.isEmpty()) {
            Collections.sort(distList);
            // Keeps the first five after sorting; for example, seven qualifying regions yield the
            // five nearest.
            if (distList.size() <= 5) {
                for (RegionDistance rd : distList) {
                    res.add(rd.region);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    res.add(distList.get(i).region);
                }
            }
        }

        return res;
    }

    // Comma-separated list of {id,lat,lon,radius} entries
    private boolean isValidRegionsFormat(String regionsStr) {
        Pattern pattern;

        // The whole string must match: entries separated by commas with no spaces, an alphanumeric
        // id that may be empty, latitude and longitude that need a decimal point and may be
        // negative, and a radius of digits only. For example "{a1,51.5,-0.12,300}" matches but
        // "{a1,51,-0.12,300}" does not.
        pattern = Pattern.compile("(\\{[A-Za-z0-9]*,-?[0-9]*\\.[0-9]*,-?[0-9]*\\.[0-9]*,[0-9]*\\})(,\\{[A-Za-z0-9]*,-?[0-9]*\\.[0-9]*,-?[0-9]*\\.[0-9]*,[0-9]*\\})*");
        Matcher matcher = pattern.matcher(regionsStr);
        return matcher.matches();
    }

    /**
     * Rebuilds around a fresh fix: removes the current geofences and requests a new location,
     * whose callback adds the nearest set again; regions and regionsKey are kept.
     */
    public void reset() {
        removeGeofences();
        startLocationUpdates();
    }

    /**
     * Looks up by exact id in regions; returns null for unknown ids such as the monitoring area's.
     */
    private MonitoredRegion findRegion(String id) {
        if (regions != null) {
            for (MonitoredRegion region : regions) {
                if (region.getId().equals(id)) {
                    return region;
                }
            }
        }
        return null;
    }

    /**
     * Overwrites the whole file with the given list. Does nothing without a context or with a null
     * list, and only logs JSON errors.
     */
    private void saveRegions(List<RegionState> regions) {
        Context context = AppContext.getContext();
        if (context != null && regions != null) {
            try {
                String json = toJson(regions);
                Logger.info("Write regions JSON: " + json);
                FileStorage.writeFile(context, "monitored_regions_file.txt", json);
            } catch (JSONException e) {
                Logger.exception(e, "Could not generate json for monitored regions. Details: {0}",
                        new Object[]{e.getMessage()});
            }
        }
    }

    /**
     * The keys match those parseRegions reads back.
     */
    private String toJson(List<RegionState> regions) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (RegionState rs : regions) {

            JSONObject jsonObject = new JSONObject();

            jsonObject.put("id", rs.getRegion().getId());
            jsonObject.put("lat", rs.getRegion().getLatitude());
            jsonObject.put("lon", rs.getRegion().getLongitude());
            jsonObject.put("radius", rs.getRegion().getRadius());
            jsonObject.put("enter_ts", rs.getEnterTimestamp());
            jsonObject.put("exit_ts", rs.getExitTimestamp());

            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }


    /**
     * Opens a state for each newly entered region. An id that already has an open state (exit
     * timestamp -1) is skipped, so repeated enter events don't duplicate it. Ids not in regions,
     * like the monitoring area, are ignored.
     */
    public void onGeofencesEntered(List<Geofence> geofences) {
        try {
            lock.lock();
            List<String> enteredIds = new ArrayList<>();
            for (Geofence gf : geofences) {
                // replace strips every occurrence of the prefix, leaving the region id given in
                // updateRegions.
                enteredIds.add(gf.getRequestId().replace(requestIdPrefix, ""));
            }
            List<RegionState> managedRegions = readMonitoredRegions();
            // elapsedRealtime counts milliseconds since boot, so stored timestamps can only be
            // compared within one boot.
            long now = SystemClock.elapsedRealtime();
            if (managedRegions != null) {
                for (RegionState state : managedRegions) {
                    if (enteredIds.contains(state.getRegion().getId()) && state.getExitTimestamp() == -1) {
                        enteredIds.remove(state.getRegion().getId());
                    }
                }
            } else {
                managedRegions = new ArrayList<>();
            }

            for (String id : enteredIds) {
                MonitoredRegion region = findRegion(id);
                if (region != null) {
                    RegionState state = new RegionState();
                    state.setRegion(region);
                    state.setEnterTimestamp(now);
                    managedRegions.add(state);
                }
            }
            saveRegions(managedRegions);
        } finally {
            lock.unlock();
        }
    }

    public boolean isBackgroundLocationEnabled() {
        return backgroundLocationEnabled;
    }

    /**
     * Closes open states for exited regions. Matches are collected first and their ids removed
     * afterwards, so if several open states share an id, all of them are closed. An exit with no
     * open state is stored as a new state holding only an exit timestamp.
     */
    public void onGeofencesExited(List<Geofence> geofences) {
        try {
            lock.lock();
            List<String> exitedIds = new ArrayList<>();
            for (Geofence gf : geofences) {
                exitedIds.add(gf.getRequestId().replace(requestIdPrefix, ""));
            }
            List<RegionState> managedRegions = readMonitoredRegions();
            long now = SystemClock.elapsedRealtime();

            List<RegionState> updatingRegions = new ArrayList<>();
            if (managedRegions != null) {
                for (RegionState state : managedRegions) {
                    if (exitedIds.contains(state.getRegion().getId()) && state.getExitTimestamp() == -1) {
                        updatingRegions.add(state);
                    }
                }

                for (RegionState state : updatingRegions) {
                    state.setExitTimestamp(now);
                    exitedIds.remove(state.getRegion().getId());
                }
            } else {
                managedRegions = new ArrayList<>();
            }

            for (String id : exitedIds) {
                MonitoredRegion region = findRegion(id);
                if (region != null) {
                    RegionState state = new RegionState();
                    state.setRegion(region);
                    state.setExitTimestamp(now);
                    managedRegions.add(state);
                }
            }
            saveRegions(managedRegions);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps only states with exit timestamp -1 and writes them back, dropping every closed one;
     * nothing is written when the file yields null.
     */
    public void removeExitedRegions() {
        try {
            lock.lock();
            List<RegionState> managedRegions = readMonitoredRegions();
            if (managedRegions != null) {
                List<RegionState> updatingRegions = new ArrayList<>();
                for (RegionState state : managedRegions) {
                    if (state.getExitTimestamp() == -1) {
                        updatingRegions.add(state);
                    }
                }
                saveRegions(updatingRegions);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Builds one RegionState per array element and sets only the fields whose keys are present;
     * getJSONObject throws JSONException for a non-object element, which readMonitoredRegions
     * logs.
     */
    List<RegionState> parseRegions(JSONArray regions) throws JSONException {
        List<RegionState> regionsList = new ArrayList<>();
        for (int i = 0; i < regions.length(); i++) {
            RegionState rs = new RegionState();
            JSONObject regJSON = regions.getJSONObject(i);
            if (regJSON.has("id")) {
                rs.getRegion().setId(regJSON.getString("id"));
            }
            if (regJSON.has("lat")) {
                rs.getRegion().setLatitude(regJSON.getDouble("lat"));
            }
            if (regJSON.has("lon")) {
                rs.getRegion().setLongitude(regJSON.getDouble("lon"));
            }
            if (regJSON.has("radius")) {
                rs.getRegion().setRadius(regJSON.getInt("radius"));
            }
            if (regJSON.has("enter_ts")) {
                rs.setEnterTimestamp(regJSON.getLong("enter_ts"));
            }
            if (regJSON.has("exit_ts")) {
                rs.setExitTimestamp(regJSON.getLong("exit_ts"));
            }
            regionsList.add(rs);
        }
        return regionsList;
    }

    /**
     * Cached after first use; request code 0 with FLAG_UPDATE_CURRENT targets the client broadcast
     * receiver.
     */
    private PendingIntent getGeofencePendingIntent(Context context) {
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(context, VelveTecClientBroadcastReceiver.class);

        geofencePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return geofencePendingIntent;
    }

    /**
     * All or nothing: a single entry that MonitoredRegion.parse rejects empties the list. Empty or
     * invalid input returns an empty list.
     */
    List<MonitoredRegion> parseRegionsString(String regionStr) {
        List<MonitoredRegion> monitoredRegions = new ArrayList<>();
        if (TextUtils.isEmpty(regionStr)) {
            return monitoredRegions;
        }

        if (isValidRegionsFormat(regionStr)) {
            Pattern pattern;
            pattern = Pattern.compile("\\{[A-Za-z0-9]*,-?[0-9]*\\.[0-9]*,-?[0-9]*\\.[0-9]*,[0-9]*\\}");
            Matcher matcher = pattern.matcher(regionStr);
            // find walks the entries left to right; for example
            // "{a1,51.5,-0.12,300},{b2,48.8,2.35,150}" yields "a1,51.5,-0.12,300" and then
            // "b2,48.8,2.35,150".
            while (matcher.find()) {
                // Entry content without the surrounding braces
                String str = regionStr.substring(matcher.start() + 1, matcher.end() - 1);
                try {
                    MonitoredRegion region = MonitoredRegion.parse(str);
                    monitoredRegions.add(region);
                } catch (Exception e) {
                    Logger.exception(e, "Couldn't parse an region. Value: {0}", new Object[]{str});
                    monitoredRegions.clear();
                    break;
                }
            }
        } else {
            Logger.error("Couldn't parse 'android_monitoring_regions' because of invalid format. Value: {0}",
                    new Object[]{regionStr});
        }

        return monitoredRegions;
    }

}
