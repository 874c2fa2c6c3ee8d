package com.velvetec.geofence;

/**
 * Entry and exit times stay -1 until set. The region starts as an empty MonitoredRegion.
 */
public class RegionState {
    private MonitoredRegion region = new MonitoredRegion();
    private long entryTime = -1;
    private long exitTime = -1;

    public void setRegion(MonitoredRegion region) {
        this.region = region;
    }

    public long getExitTimestamp() {
        return exitTime;
    }

    public MonitoredRegion getRegion() {
        return region;
    }

    public long getEnterTimestamp() {
        return entryTime;
    }

    public void setExitTimestamp(long exitTime) {
        this.exitTime = exitTime;
    }

    public void setEnterTimestamp(long entryTime) {
        this.entryTime = entryTime;
    }
}
