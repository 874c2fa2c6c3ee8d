package com.velvetec.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Scan and provider settings sent by the engine (flat name/value pairs keyed by SettingKey), and the
 * server addresses the app sets. A missing or malformed value keeps its default.
 */
public class ClientConfig {
    /**
     * These are static, so every ClientConfig shares them, and they stay null until setServerUrls
     * is called.
     */
    private static String engineUrl;
    private static String trueIpUrl;

    /**
     * putSettings merges values: a later value replaces the one under the same key, and nothing is
     * ever removed.
     */
    private final Map<String, String> settings = new HashMap<>();
    private int rescanInterval = 30000;
    private int minScanInterval = 1;
    private int rescanAttempts = 5;
    private int locationMode = 1;
    private int maxGpsAccuracy = 280;
    private int maxNetworkAccuracy = 200;
    private boolean autoWifiEnabled = true;
    private boolean fusedPreferred = false;
    private boolean gpsEnabled = true;

    /** Points the SDK at the geolocation engine and the TrueIp service. */
    public static void setServerUrls(String engine, String trueIp) {
        engineUrl = engine;
        trueIpUrl = trueIp;
    }

    public static String getEngineUrl() {
        return engineUrl;
    }

    public static String getTrueIpUrl() {
        return trueIpUrl;
    }

    public void putSettings(Map<String, String> values) {
        if (values != null) {
            settings.putAll(values);
        }
    }

    public String getSetting(SettingKey key) {
        return settings.get(key.getKeyName());
    }

    private int readInt(SettingKey key, int fallback) {
        try {
            // A missing key throws NullPointerException and a non-number throws
            // NumberFormatException; both keep the fallback. " 45 " reads as 45.
            return Integer.parseInt(getSetting(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private boolean readBoolean(SettingKey key, boolean fallback) {
        String value = getSetting(key);
        // Only "1" or "true" in any case is true. Any other value that is present, such as "yes",
        // is false rather than the fallback.
        return value == null ? fallback : "1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim());
    }

    public void loadScanSettings() {
        // Settings take effect only when this is called; putSettings alone leaves the getters
        // unchanged. A missing key keeps the current value, not the initial default.
        rescanInterval = readInt(SettingKey.RESCAN_INTERVAL, rescanInterval);
        minScanInterval = readInt(SettingKey.MIN_SCAN_INTERVAL, minScanInterval);
        rescanAttempts = readInt(SettingKey.RESCAN_ATTEMPTS, rescanAttempts);
        locationMode = readInt(SettingKey.LOCATION_MODE, locationMode);
        maxGpsAccuracy = readInt(SettingKey.MAX_GPS_ACCURACY, maxGpsAccuracy);
        maxNetworkAccuracy = readInt(SettingKey.MAX_NETWORK_ACCURACY, maxNetworkAccuracy);
    }

    public void loadProviderSettings() {
        // Like loadScanSettings, this must run after putSettings before the getters reflect new
        // values.
        autoWifiEnabled = readBoolean(SettingKey.AUTO_WIFI, autoWifiEnabled);
        fusedPreferred = readBoolean(SettingKey.FUSED_PREFERRED, fusedPreferred);
        gpsEnabled = readBoolean(SettingKey.GPS_ENABLED, gpsEnabled);
    }

    public int getRescanInterval() {
        return rescanInterval;
    }

    public int getMinScanInterval() {
        return minScanInterval;
    }

    public int getRescanAttempts() {
        return rescanAttempts;
    }

    public int getLocationMode() {
        return locationMode;
    }

    public int getMaxGpsAccuracy() {
        return maxGpsAccuracy;
    }

    public int getMaxNetworkAccuracy() {
        return maxNetworkAccuracy;
    }

    public boolean isAutoWifiEnabled() {
        return autoWifiEnabled;
    }

    public boolean isFusedPreferred() {
        return fusedPreferred;
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }
}
