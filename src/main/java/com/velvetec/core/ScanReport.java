package com.velvetec.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed apps found by a package scan, and those of them that can mock locations.
 */
public class ScanReport {
    /**
     * Both lists are returned as they are, so callers fill them through the getters.
     */
    private final List<String> mockLocationApps = new ArrayList<>();
    private final List<AppInfo> apps = new ArrayList<>();

    public List<String> getMockLocationApps() {
        return mockLocationApps;
    }

    public List<AppInfo> getApps() {
        return apps;
    }
}
