package com.velvetec.client;

/**
 * The settings a config request asks the engine for; ClientConfig reads them back by these names.
 */
public enum SettingKey {
    RESCAN_INTERVAL("rescan_interval"),
    MIN_SCAN_INTERVAL("min_scan_interval"),
    RESCAN_ATTEMPTS("rescan_attempts"),
    LOCATION_MODE("location_mode"),
    MAX_GPS_ACCURACY("max_gps_accuracy"),
    MAX_NETWORK_ACCURACY("max_network_accuracy"),
    AUTO_WIFI("auto_wifi"),
    FUSED_PREFERRED("fused_preferred"),
    GPS_ENABLED("gps_enabled"),
    /**
     * After every successful engine reply, VelveTecClient hands this setting, when present, to
     * GeofenceManager.
     */
    MONITORING_REGIONS("android_monitoring_regions");

    private final String keyName;

    SettingKey(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return keyName;
    }
}
