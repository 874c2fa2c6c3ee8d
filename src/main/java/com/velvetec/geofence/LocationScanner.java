package com.velvetec.geofence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.velvetec.client.ClientCallbacks;
import com.velvetec.client.ClientConfig;
import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.core.LocationHistory;
import com.velvetec.core.LocationSample;
import com.velvetec.trueip.AndroidVersion;
import com.velvetec.trueip.AppContext;
import com.velvetec.trueip.DeviceInfo;
import com.velvetec.trueip.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <code>LocationScanner</code> is responsible for managing the refreshing of the latest location.
 */
public abstract class LocationScanner {
    /**
     * A listener interface for receiving notifications with regard
     * to Location updates from LocationManager.
     */
    protected abstract class LocationUpdateListener implements LocationListener, com.google.android.gms.location.LocationListener {
        protected long sampleAge = 0L;
        protected boolean finished = false;

        public void reset() {
            finished = false;
        }

        protected void processLocation(Location location) {
            storeSample(location);
            checkTimeout(location);
        }

        protected void storeSample(Location location) {
            // The age is measured from lastScanTime, the moment startScanning finished requesting
            // updates, not from the fix's own timestamp. Example: a fix arriving 4500 ms after
            // that call gets sampleAge 4500.
            sampleAge = DeviceInfo.getElapsedRealtimeMillis() - lastScanTime;
            String provider = location.getProvider();

            LocationSample locationSample;
            // Samples whose provider name contains "ExternalLocationProvider" also keep the
            // retriever's request body, last response and error code. Other providers store only
            // the location and its age.
            if (!provider.contains("ExternalLocationProvider")) {
                locationSample = new LocationSample(location, sampleAge);
                if (samples.containsKey(provider)) {
                    samples.get(provider).add(locationSample);
                }
                else {
                    LocationHistory history = new LocationHistory(provider);
                    history.add(locationSample);

                    samples.put(provider, history);
                }
                // The active flag is set after the sample is added. It records whether the
                // provider was among those requested for the current scan.
                locationSample.setActiveProvider(activeProviders.contains(provider));
            }
            else {
                locationSample = new LocationSample(location, sampleAge,
                                                    sampleSource.getRequestBody(), sampleSource.getLastResponse(), sampleSource.getErrorCode());
                if (samples.containsKey(provider)) {
                    samples.get(provider).add(locationSample);
                }
                else {
                    LocationHistory history = new LocationHistory(provider);
                    history.add(locationSample);

                    samples.put(provider, history);
                }
                locationSample.setActiveProvider(activeProviders.contains(provider));
            }
            // providersSeen is a set, so the contains check only avoids a redundant add.
            if (!providersSeen.contains(provider))
                providersSeen.add(provider);
        }

        /**
         * Called when the location has changed.
         * Delegates processing of the location to another method.
         */
        @Override
        public void onLocationChanged(Location location) {
            // The lock is taken before the finished check, so a sample can't be stored while
            // another thread is ending the scan. The early return releases the lock itself because
            // it sits outside the try/finally.
            lock.lock();
            if (finished) {
                lock.unlock();
                return;
            }
            try {
                if (location != null) {
                    try {
                        // Any exception from storing or evaluating a sample is printed and
                        // dropped, so one bad fix cannot stop later updates from reaching this
                        // listener.
                        processLocation(location);
                    }
                    catch(Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            finally {lock.unlock();}
        }

        /**
         * Method to process location timeout.  Forces the processing
         * of the scanning results if a new provider has returned a
         * valid value before the scanning ends.
         * @param location - the location to check for.
         */
        protected void checkTimeout(Location location) {
            // A result is forced only once at least one requested provider has delivered a sample.
            if (hasNewProvider()) {
                // A sample that arrives later than rescanInterval after the scan began is reported
                // at once, whatever its accuracy.
                if (sampleAge > rescanInterval) {
                    // Setting finished before notifyResult makes any later onLocationChanged call
                    // return early, so a scan reports at most once through this path.
                    finished = true;
                    notifyResult(101);
                    remainingAttempts = -1;
                }
                else {
                    // Passing -1 makes remainingScanTime read the clock itself. The result is how
                    // much of the minimum scan period is left, measured from scanStart.
                    final long remaining = remainingScanTime(-1L);
                    if (remaining <= 0L) {
                        if (hasAccurateFix()) {
                            finished = true;
                            notifyResult(101);
                            remainingAttempts = -1;
                        }
                    }
                    else if (hasAccurateFix()) {
                        // The accurate fix arrived before the minimum scan period ended, so the
                        // result is held back until it ends. new Handler() binds to the calling
                        // thread's looper, so this callback must run on a thread that has one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Both checks run again when the delay ends, because another path
                                // may already have reported or the samples may have changed in the
                                // meantime.
                                if (hasAccurateFix() && !finished) {
                                    finished = true;
                                    notifyResult(101);
                                    remainingAttempts = -1;
                                }
                            }
                        }, remaining);
                    }
                }
            }
        }

        /**
         * Called when the provider status changes.
         */
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        /**
         * Called when the provider is enabled by the user.
         */
        @Override
        public void onProviderEnabled(String s) {

        }

        /**
         * Called when the provider is disabled by the user.
         * If requestLocationUpdates is called on an already disabled provider,
         * this method is called immediately.
         */
        @Override
        public void onProviderDisabled(String s) {

        }
    }

    /**
     * The reference to listen for location changes.
     */
    protected LocationUpdateListener listener = null;

    /**
     * The handler to receive the result from the location refresh.
     */
    protected WeakReference<Handler> handlerRef = null;

    /**
     * The temporary storage reference to the handler for the location refresh task.
     */
    protected Handler rescanHandler = null;

    /**
     * The runnable containing the task to refresh the location.
     */
    protected Runnable rescanTask = null;

    /**
     * The client provided via the API.
     */
    protected WeakReference<ClientCallbacks> clientRef;

    /**
     * The interface for Google Play Services.
     */
    protected GoogleApiClient googleClient;

    /**
     * The object that contains location retrieval settings.
     */
    protected LocationRequest fusedRequest;

    /**
     * The object that provides interfaces to applicable location providers.
     */
    protected final ProviderHandle providerHandle = createHandle();

    /**
     * The setting flag for external location retrieval.
     */
    protected boolean externalEnabled = false;

    /**
     * The flag indicating legacy location providers are enabled
     */
    protected boolean legacyUpdatesActive = false;

    /**
     * The list of location providers currently in use.
     */
    protected final Set<String> activeProviders = new HashSet<String>();

    /**
     * The list of location providers that have returned a value.
     */
    protected final Set<String> providersSeen = new HashSet<String>();

    /**
     * The locking mechanism.
     */
    protected final ReentrantLock lock = new ReentrantLock();

    /**
     * The time of the last (re)scanning for locations.
     */
    protected long lastScanTime = 0L;

    /**
     * The last fix.
     */
    protected LastFix lastFix = null;

    /**
     * The store of the last known locations from various providers.
     */
    protected final Map<String, Location> lastLocations = new HashMap<String, Location>();

    /**
     * The storage of the returned samples from various providers.
     */
    protected final Map<String, LocationHistory> samples = Collections.synchronizedMap(new HashMap<String, LocationHistory>());

    /**
     * The number of attempts left to rescan for locations.
     */
    protected int remainingAttempts = -1;

    /**
     * The tower code.
     */
    protected int towerCode = 0;

    /**
     * The flag to indicate that WiFi has been turned on.
     */
    protected boolean wifiTurnedOn = false;

    /**
     * The source for geolocation samples.
     */
    protected final GeolocationRetriever sampleSource;

    /**
     * The flag that indicates whether the Google Play Services is
     * available on the device.
     * The flag is initialized with false to skip the Google Play
     * Services unless the API connects successfully.
     */
    protected boolean fusedConnected = false;

    /**
     * The default location refresh attempt interval during a scan event.
     */
    protected int rescanInterval = 30000;

    /**
     * The minimum time for a scanning event.
     */
    protected int minScanInterval = 1;

    /**
     * The maximum number of attempts to execute a location refresh cycle.
     */
    protected int maxAttempts = 5;

    /**
     * The default setting for automatically enabling WiFi.
     */
    protected boolean autoWifiEnabled = true;

    /**
     * The Android-specific location retrieval mode.
     */
    protected int locationMode = 1;

    /**
     * The maximum allowed inaccuracy of the network/Fused fix.
     */
    protected int maxGpsAccuracy = 280;

    /**
     * The maximum allowed inaccuracy of the GPS fix.
     */
    protected int maxNetworkAccuracy = 200;

    /**
     * The flag showing whether WiFi enablement has been requested.
     */
    protected boolean wifiOnRequested = false;

    /**
     * The flag preferring Fused provider for retrieving the network-derived location.
     */
    protected boolean fusedPreferred = false;

    /**
     * The timestamp of the last scan started.
     */
    protected long scanStart = 0L;

    /**
     * Constructor for <code>LocationScanner</code> class.
     * Creates a handle to GPS/Nmea and Google Play Services (if
     * available).
     * Also initializes the listener which will be notified of location changes.
     * @param handler - the handler to receive the result
     *                  from the location refresh.
     * @param callbacks - callbacks provided by client.
     */
    public LocationScanner(Handler handler, ClientCallbacks callbacks) throws PermissionNotGrantedException {
        // Both the handler and the client callbacks are held weakly. Code that uses them must
        // allow for get() returning null once the owner has been collected.
        this.handlerRef = new WeakReference<Handler>(handler);
        this.clientRef = new WeakReference<ClientCallbacks>(callbacks);
        // The listener and sample source are created through overridable factories.
        // createSampleSource reads clientRef, so clientRef must be set first.
        this.listener = createListener();
        this.sampleSource = createSampleSource();

        addStatusListeners();

        // Initializes the Google Play Services API.
        final Context context = AppContext.getContext();
        if (context == null) {
            Logger.warn("Couldn't get an application context.");
            // With no application context, Google Play Services is never set up. googleClient
            // stays null and isFusedConnected always reports false.
            return;
        }

        if (DeviceInfo.isGooglePlayServicesAvailable(context)) {
            fusedRequest = LocationRequest.create();
            // Interval and fastest interval are both 100 ms at low-power priority, so fused
            // updates may arrive as often as the system allows.
            fusedRequest.setInterval(100);
            fusedRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            fusedRequest.setFastestInterval(100);

            // The Google API client initialization.
            googleClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleConnectionCallbacks())
                    .addOnConnectionFailedListener(new GoogleFailureListener())
                    .build();

            // connect() returns before the connection completes. isFusedConnected checks the live
            // state each time it is called instead of relying on the connection callbacks.
            googleClient.connect();
        }
    }

    /**
     * Synchronized so that two starts, or a start and a rescan restart on another thread, do not
     * interleave their resets of the shared state.
     */
    public synchronized void start(boolean useWifi, boolean externalEnabled, int towerCode) {
        markScanStart();

        // Check whether we should start with a fresh number of re-scanning attempts.
        if (remainingAttempts == -1)
            remainingAttempts = maxAttempts;

        // Previous results are discarded, so msg.obj in notifyResult only ever refers to the
        // current attempt's samples.
        lastLocations.clear();
        samples.clear();

        wifiOnRequested = useWifi;
        this.externalEnabled = externalEnabled;
        this.towerCode = towerCode;

        try {
            // Check for last known locations
            loadLastKnownLocations();

            // The actual search for a location.
            startScanning(towerCode);
        }
        catch(PermissionNotGrantedException err) {
            // On a permission failure the scan is torn down and queued results are dropped. The
            // failure goes straight to the client's geolocation listener, so notifyResult is not
            // called.
            this.stop();

            // The handler and client are held weakly and may have been collected by now.
            final Handler handler = handlerRef.get();
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            final ClientCallbacks client = clientRef.get();
            if (client != null && client.getGeolocationListener() != null)
                client.getGeolocationListener().onGeolocationFailed(err.getCode(), err.getMessage());
            return;
        }

        StringBuilder msg = new StringBuilder("Available providers: ");
        for(String name: activeProviders)
            msg.append(name);
        Logger.info(msg.toString());

        // No location providers found
        if (activeProviders.isEmpty()) {
            // With no provider to wait on, the result is reported at once instead of waiting for a
            // rescan timeout.
            notifyResult(101);
            Logger.warn("There are no active location providers.");
        }
        else if (locationMode == 1)
            scheduleStrictRescan();
        else
            scheduleRescan();
    }

    /**
     * Fills diagnostic keys into the client's map. It returns true once the map was found, even if
     * some values could not be read.
     */
    public boolean fillClientStatus() {
        boolean data_filled = false;
        if(clientRef.get() != null) {
            Map<String, String> client_data = clientRef.get().getClientData();
            if (client_data != null) {
                client_data.put("location_services", AndroidVersion.isLocationServicesEnabled(AppContext.getContext()) ? "1" : "0");

                // If the Play Services package is missing, an empty version string is still
                // stored.
                String google_play_version = "";
                try {
                    PackageInfo gpi = AppContext.getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
                    google_play_version = gpi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.warn("Can not get Google Play Service version. Details: " + e.getMessage());
                }
                client_data.put("gp_version", google_play_version);

                LocationManager locMan = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);
                if (locMan != null) {
                    client_data.put("gps", locMan.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "1" : "0");
                    client_data.put("network", locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "1" : "0");
                } else
                    Logger.warn("Can not check GPS/Network location providers status. Can not get system LocationManager instance.");

                data_filled = true;

                try {
                    // LOCATION_MODE is read only on KitKat and later. Earlier releases leave the
                    // "mode" key unset.
                    if (AndroidVersion.isAtLeastKitKat()) {
                        int loc_mode = Settings.Secure.getInt(AppContext.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                        String settings_mode;
                        switch (loc_mode) {
                            case Settings.Secure.LOCATION_MODE_OFF:
                                settings_mode = "OFF";
                                break;
                            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                                settings_mode = "SENSORS_ONLY";
                                break;
                            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                                settings_mode = "BATTERY_SAVING";
                                break;
                            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                                settings_mode = "HIGH_ACCURACY";
                                break;
                            default:
                                // Unknown mode values are reported as "N/A" rather than as a raw
                                // number.
                                settings_mode = "N/A";
                        }
                        client_data.put("mode", settings_mode);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Logger.debug("Can not get location mode. Details: " + e.getMessage());
                }
            }
        }
        return data_filled;
    }

    /**
     * Last known fixes come only from providers that are enabled. A null result just leaves that
     * key out of lastLocations.
     */
    protected void loadLastKnownLocations() throws PermissionNotGrantedException {
        Location lastLoc;

        LocationManager locationMan = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);

        if (locationMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                lastLoc = locationMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLoc != null) {
                    lastLocations.put("gps", lastLoc);
                }
            }
            catch (SecurityException ex) {
                // Permission errors are passed on as the library's exception and other errors are
                // only logged, so one failing provider does not block the rest.
                DeviceInfo.throwPermissionNotGranted();
            }
            catch (Exception ex) {
                Logger.warn("Can not get last known GPS location. Details: " + ex.getMessage());
            }
        }

        if (locationMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                lastLoc = locationMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLoc != null) {
                    lastLocations.put("network", lastLoc);
                }
            }
            catch (SecurityException ex) {
                DeviceInfo.throwPermissionNotGranted();
            }
            catch (Exception ex) {
                Logger.warn("Can not get last known Network location. Details: " + ex.getMessage());
            }
        }

        if (isFusedConnected()) {
            try {
                lastLoc = LocationServices.FusedLocationApi.getLastLocation(googleClient);
                if (lastLoc != null)
                    lastLocations.put("fused", lastLoc);
            }
            catch (SecurityException ex) {
                DeviceInfo.throwPermissionNotGranted();
            }
            catch (Exception ex) {
                Logger.warn("Can not get last known Fused location. Details: " + ex.getMessage());
            }
        }
    }

    protected boolean startExternalProvider(final int towerCode) {
        // This base version never starts an external provider, so useExternalProvider always
        // reports false unless a subclass overrides it.
        Logger.warn("External location services is started. Cell towers have not been supported anymore on 2.4.0");
        return false;
    }

    /**
     * Provides the handle the object for location providers.
     * @return the new provider handle.
     */
    protected ProviderHandle createHandle() {
        return ProviderFactory.create();
    }

    /**
     * Provides the listener object for location changes.
     * @return the new listener.
     */
    protected LocationUpdateListener createListener() {
        return new LocationUpdateListener() {
        };
    }

    /**
     * Creates the source for geolocation samples.
     * @return - the new sample source.
     */
    protected <T extends GeolocationRetriever> T createSampleSource() {
        // An unchecked cast. A subclass that binds T to another type must return an instance of
        // that type from an override.
        return (T) new GeolocationRetriever(clientRef);
    }

    public ProviderHandle getHandle() {
        return providerHandle;
    }

    public Map<String, Location> getLastLocations() {
        return lastLocations;
    }

    public LastFix getLastFix() {
        return lastFix;
    }

    /**
     * Checks to see if we've received an accurate fix in the given refresh attempt.
     * @return true, if an accurate location fix has been received, false otherwise.
     */
    protected boolean hasAccurateFix() {
        return hasGpsFix() || hasNetworkFix();
    }

    /**
     * Checks whether the Fused Location provider is accessible.
     * @return true, if the provider is accessible, false otherwise.
     */
    protected boolean isFusedConnected() {
        // Refreshing the cached flag here matters because stop() and hasNetworkFix read
        // fusedConnected directly.
        fusedConnected = googleClient != null && googleClient.isConnected();
        return fusedConnected;
    }

    /**
     * Checks to see if the GPS/Nmea provider has given an accurate fix.
     * @return true, if the GPS/Nmea provider has given an accurate fix, false otherwise.
     */
    protected boolean hasGpsFix() {
        LocationSample gpsSample = samples.containsKey("gps") ? samples.get("gps").getBestSample() : null;
        // The GPS sample is compared against maxNetworkAccuracy.
        return gpsSample != null && isNetworkAccurate(gpsSample);
    }

    /**
     * Checks to see if a new provider has returned a value.
     * @return true, if a new provider has returned a value, false otherwise.
     */
    protected boolean hasNewProvider() {
        // True when any provider requested in this scan has delivered at least one sample.
        for(String provider: activeProviders) {
            if (providersSeen.contains(provider))
                return true;
        }
        return false;
    }

    /**
     * Checks to see if the network/Fused provider has given an accurate fix.
     * @return true, if the network/Fused provider has given an accurate fix, false otherwise.
     */
    protected boolean hasNetworkFix() {
        LocationSample fusedSample = null;
        LocationSample networkSample = null;
        // When Fused is preferred, only the network samples count here. Otherwise network samples
        // count only while Fused is not connected.
        if (fusedPreferred) {
            if (samples.containsKey("network"))
                networkSample = samples.get("network").getBestSample();
        } else {
            if (samples.containsKey("fused"))
                fusedSample = samples.get("fused").getBestSample();
            if (samples.containsKey("network") && !fusedConnected)
                networkSample = samples.get("network").getBestSample();
        }
        // The network and fused samples are compared against maxGpsAccuracy.
        return (fusedSample != null && isGpsAccurate(fusedSample)) || (networkSample != null && isGpsAccurate(networkSample));
    }

    protected boolean requestGpsUpdates() throws PermissionNotGrantedException {
        LocationManager locationMan = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);
        // GPS updates.
        if (locationMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                // 100 ms minimum time and 0 m minimum distance ask for every update the provider
                // produces.
                locationMan.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        100,
                        0,
                        listener);
            }
            catch(SecurityException err) {
                DeviceInfo.throwPermissionNotGranted();
            }
            // legacyUpdatesActive tells stop() that LocationManager updates must be removed from
            // this listener.
            legacyUpdatesActive = true;
            activeProviders.add("gps");
            return true;
        }
        else
            return false;
    }

    protected boolean requestFusedOrNetwork() throws PermissionNotGrantedException {
        // Fused (Google) updates.
        if (fusedPreferred) {
            enableWifi();
            if (isFusedConnected()) {
                try {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            googleClient,
                            fusedRequest,
                            listener);
                }
                catch (SecurityException err) {
                    DeviceInfo.throwPermissionNotGranted();
                }
                activeProviders.add("fused");
            }
            return requestNetworkUpdates(false);
        } else if (isFusedConnected()) {
            enableWifi();
            // With Fused connected, the network provider runs alongside it only when the caller
            // asked for WiFi use.
            if (wifiOnRequested)
                requestNetworkUpdates(false);
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        googleClient,
                        fusedRequest,
                        listener);
            } catch (SecurityException err) {
                DeviceInfo.throwPermissionNotGranted();
            }
            activeProviders.add("fused");
            return true;
        } else // Network updates are requested if Fused location aren't available.
            return requestNetworkUpdates(true);
    }

    protected void scheduleRescan() {
        rescanTask = new Runnable() {
            @Override
            public void run() {
                long now = DeviceInfo.getElapsedRealtimeMillis();
                long timePassed = now - lastScanTime;
                // Results are treated as empty when nothing arrived, or when the only entry is an
                // external-provider history whose best sample carries a nonzero error code.
                boolean samplesEmpty = samples.isEmpty() || (samples.size() == 1 && samples.containsKey("ExternalLocationProvider") && samples.get("ExternalLocationProvider").getBestSample().getErrorCode() != 0);
                // A retry needs both GPS and network enabled, no usable samples, and more than one
                // attempt left. Example: with maxAttempts 5, retries run while remainingAttempts
                // is 5, 4, 3 and 2, so there are at most four restarts.
                if (isProviderEnabled(LocationManager.GPS_PROVIDER) && isProviderEnabled(LocationManager.NETWORK_PROVIDER) && samplesEmpty && remainingAttempts > 1) {
                    Logger.info("Rescanning #" + (maxAttempts - remainingAttempts + 1));

                    remainingAttempts--;

                    stop();
                    start(wifiOnRequested, externalEnabled, towerCode);
                }
                else {
                    // If neither condition holds, nothing is reported and no further check is
                    // scheduled from this run.
                    if (hasNetworkFix() || timePassed > rescanInterval) {
                        notifyResult(101);
                        remainingAttempts = -1;
                    }
                }
            }
        };

        // Schedules the rescan check after the rescan interval.
        rescanHandler = new Handler();
        // The check runs once, rescanInterval ms after scheduling. The Handler is bound to the
        // calling thread's looper.
        rescanHandler.postDelayed(rescanTask, rescanInterval);
    }

    protected void scheduleStrictRescan() {
        rescanTask = new Runnable() {
            @Override
            public void run() {
                long now = DeviceInfo.getElapsedRealtimeMillis();
                long timePassed = now - lastScanTime;
                boolean samplesEmpty = samples.isEmpty() || (samples.size() == 1 && samples.containsKey("ExternalLocationProvider") && samples.get("ExternalLocationProvider").getBestSample().getErrorCode() != 0);
                if (samplesEmpty) {
                    // In strict mode, GPS being disabled with no samples is reported at once as a
                    // separate result code, 103.
                    if (!isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        notifyResult(103);
                        remainingAttempts = -1;
                    }
                    else if (isProviderEnabled(LocationManager.NETWORK_PROVIDER) && remainingAttempts > 1) {
                        Logger.info("Rescanning #" + (maxAttempts - remainingAttempts + 1));

                        remainingAttempts--;

                        stop();
                        start(wifiOnRequested, externalEnabled, towerCode);
                    }
                    else if (hasAccurateFix() || timePassed > rescanInterval) {
                        notifyResult(101);
                        remainingAttempts = -1;
                    }
                } else {
                    if (hasAccurateFix() || timePassed > rescanInterval) {
                        notifyResult(101);
                        remainingAttempts = -1;
                    }
                }
            }
        };

        // Schedules the rescan check after the rescan interval.
        rescanHandler = new Handler();
        rescanHandler.postDelayed(rescanTask, rescanInterval);
    }

    protected void enableWifi() {
        if (autoWifiEnabled) {
            // From Android Q, apps cannot switch WiFi on, so the request is skipped and
            // wifiTurnedOn stays false.
            if (AndroidVersion.isAtLeastQ()) {
                Logger.info("No support auto turn on wifi on Android Q");
                return;
            }
            // WiFi.
            final WifiManager wifi = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);
            // WiFi is switched on only if it was off, so
            // stop() only turns off WiFi that this class enabled.
            if (AppContext.getContext().checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                    wifi != null && !wifi.isWifiEnabled()) {
                Logger.info("Auto turn on wifi");
                wifi.setWifiEnabled(true);
                wifiTurnedOn = true;
            }
        }
    }

    /**
     * Refreshes the last fix from available providers.
     */
    protected void refreshLastFix() {
        if (providerHandle != null)
            lastFix = providerHandle.getLastFix();
    }

    protected void markScanStart() {
        scanStart = DeviceInfo.getElapsedRealtimeMillis();
    }

    public void stop() {
        // WiFi is restored only when this class switched it on itself, and the flag is cleared
        // first so repeated stops do not turn it off twice.
        if (wifiTurnedOn) {
            wifiTurnedOn = false;

            WifiManager wifi = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null)
                wifi.setWifiEnabled(false);
        }

        // activeProviders is emptied here, so hasNewProvider is false after a stop until the next
        // startScanning.
        activeProviders.clear();

        if (rescanTask != null) {
            try {rescanHandler.removeCallbacks(rescanTask);}
            catch(Exception err) {}
            rescanTask = null;
        }

        if (fusedConnected) {
            // Removes the Fused location updates.
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleClient,
                        listener);
            }
            catch (Exception err) {}
        }

        LocationManager manager = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);
        if (legacyUpdatesActive && manager != null) {
            try {
                manager.removeUpdates(listener);
            }
            catch (Exception err) {
                Logger.warn("Can not remove GPS location updates. Details: " + err.getMessage());
            }

            try {
                manager.removeUpdates(listener);
            }
            catch (Exception err) {
                Logger.warn("Can not remove Network location updates. Details: " + err.getMessage());
            }

            legacyUpdatesActive = false;
        }

        // Detaching the sample source's listener stops external results from arriving after the
        // scan has ended.
        sampleSource.clearListener();

        try {
            if (providerHandle != null) {
                // The GNSS and NMEA listeners are removed here. A later start adds them again.
                providerHandle.release();
                if (manager != null) {
                    if (AndroidVersion.isAtLeastNougat()) {
                        manager.unregisterGnssStatusCallback((GnssStatus.Callback) providerHandle);
                        manager.removeNmeaListener((OnNmeaMessageListener) providerHandle);
                    } else {
                        //noinspection deprecation
                        manager.removeGpsStatusListener((GpsStatus.Listener) providerHandle);
                        //noinspection deprecation
                        manager.removeNmeaListener((GpsStatus.NmeaListener) providerHandle);
                    }
                }
            }
        }
        catch (Exception ex) {
            Logger.warn("Can not remove GPS/NMEA status listeners. Details: " + ex.getMessage());
        }
    }

    protected boolean isGpsAccurate(LocationSample locationSample) {
        return locationSample.getLocation().getAccuracy() <= maxGpsAccuracy;
    }

    /** Adds the NMEA and GNSS status listeners that stop() removes. */
    private void addStatusListeners() throws PermissionNotGrantedException {
        final LocationManager locMan = (LocationManager)AppContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locMan != null) {
                // From Nougat the GNSS and OnNmeaMessageListener APIs are used; older releases
                // need the deprecated GpsStatus interfaces. providerHandle must implement
                // whichever set the device's release needs, or the casts fail.
                if (AndroidVersion.isAtLeastNougat()) {
                    locMan.addNmeaListener((OnNmeaMessageListener) providerHandle);
                    locMan.registerGnssStatusCallback((GnssStatus.Callback) providerHandle);
                } else {
                    //noinspection deprecation
                    locMan.addNmeaListener((GpsStatus.NmeaListener) providerHandle);
                    //noinspection deprecation
                    locMan.addGpsStatusListener((GpsStatus.Listener) providerHandle);
                }
            }
        }
        catch(SecurityException err) {
            // A missing location permission is turned into the library's own exception, which the
            // constructor and startScanning declare.
            DeviceInfo.throwPermissionNotGranted();
        }
    }

    protected void startScanning(int towerCode) throws PermissionNotGrantedException {
        // State is reset before providers are requested, because each request helper records
        // itself in activeProviders and may set legacyUpdatesActive.
        legacyUpdatesActive = false;

        providersSeen.clear();
        activeProviders.clear();

        listener.reset();

        // stop() removed the GNSS and NMEA listeners, so each scan adds them again. Adding one that
        // is still registered, as on the first scan, changes nothing.
        addStatusListeners();

        // GPS is requested before the external and Fused/network providers, so "gps" is the first
        // entry added to activeProviders.
        requestGpsUpdates();
        useExternalProvider(towerCode);
        requestFusedOrNetwork();

        // The timestamp is taken after all requests, so sample ages and rescan timing count from
        // the moment updates were requested.
        lastScanTime = DeviceInfo.getElapsedRealtimeMillis();
    }

    /**
     * Calculates the remaining time to complete the scanning period.
     * @return the remaining time of the minimum scanning period
     */
    protected long remainingScanTime(long now) {
        // A negative argument means use the current time.
        if (now < 0L)
            now = DeviceInfo.getElapsedRealtimeMillis();
        long elapsed = now - scanStart;
        // Example: with minScanInterval 1 and a scan started 5 ms ago, the result is -4, so the
        // minimum period has already passed.
        return minScanInterval - elapsed;
    }

    /**
     * Applies scanning parameters from the node configuration provided by the client
     * @param config the configuration object.
     */
    public void applyConfig(ClientConfig config) {
        if (config != null) {
            // The settings are loaded into the config before the getters below read them.
            config.loadScanSettings();

            config.loadProviderSettings();

            rescanInterval = config.getRescanInterval() ;
            minScanInterval = config.getMinScanInterval();
            maxAttempts = config.getRescanAttempts();
            autoWifiEnabled = config.isAutoWifiEnabled();
            locationMode = config.getLocationMode();
            maxGpsAccuracy = config.getMaxGpsAccuracy();
            maxNetworkAccuracy = config.getMaxNetworkAccuracy();
            fusedPreferred = config.isFusedPreferred();

            Logger.info("Minimum scanning interval: " + minScanInterval);
            Logger.info("Rescanning interval: " + rescanInterval);
        }
        // Logged even when config is null, which then shows the value already in effect.
        Logger.info("Rescanning attempts count: " + maxAttempts);
    }

    protected boolean useExternalProvider(final int towerCode) {
        if (externalEnabled && startExternalProvider(towerCode)) {
            activeProviders.add("ExternalLocationProvider");
            return true;
        }
        else
            return false;
    }

    /**
     * Calls back the listeners with the location and the cell tower.
     * @param result - the resulting code of getting a location.
     */
    protected void notifyResult(int result) {
        // Obtains the last fix.
        refreshLastFix();
        // Diagnostics and the last fix are collected before stop() releases the provider handle.
        fillClientStatus();

        // Finishes getting updates so the handler can be reused.
        this.stop();

        // Composes the message for the client about the location.
        Message msg = Message.obtain();
        msg.what = result;
        // arg1 is the number of retries used. If the series was already reset to -1 before this
        // call, it is 0. Example: maxAttempts 5 and remainingAttempts 3 give 2.
        msg.arg1 = remainingAttempts == -1 ? 0 : maxAttempts - remainingAttempts;
        // The live synchronized map is passed on. A later start() clears it, so the receiver must
        // read it before the next scan.
        msg.obj = samples;

        // Sends the result to the handler.
        final Handler handler = handlerRef.get();
        if (handler != null)
            handler.sendMessage(msg);
    }

    /**
     * Checks whether the location provider is enabled by the system.
     * @return true, if the provider is enabled, false otherwise.
     */
    protected boolean isProviderEnabled(String provider) {
        // A missing LocationManager is treated as the provider being disabled.
        final Object locMan = AppContext.getSystemService(Context.LOCATION_SERVICE);
        return locMan != null && ((LocationManager)locMan).isProviderEnabled(provider);
    }

    protected boolean requestNetworkUpdates(boolean requestWifi) throws PermissionNotGrantedException {
        LocationManager locationMan = (LocationManager) AppContext.getSystemService(Context.LOCATION_SERVICE);
        // Network updates.
        if (locationMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Only the Fused-unavailable path passes true here; other callers enable WiFi
            // themselves.
            if (requestWifi)
                enableWifi();
            try {
                locationMan.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        100,
                        0,
                        listener);
            }
            catch(SecurityException err) {
                DeviceInfo.throwPermissionNotGranted();
            }
            legacyUpdatesActive = true;
            activeProviders.add("network");
            return true;
        }
        else
            return false;
    }

    protected boolean isNetworkAccurate(LocationSample locationSample) {
        return locationSample.getLocation().getAccuracy() <= maxNetworkAccuracy;
    }

    protected class GoogleFailureListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
        }
    }

    /**
     * <code>GoogleConnectionCallbacks</code>
     * Implements callbacks from Google API connection.
     */
    protected class GoogleConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle bundle) {}

        @Override
        public void onConnectionSuspended(int i) {}
    }
}
