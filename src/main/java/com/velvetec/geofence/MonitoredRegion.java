package com.velvetec.geofence;

/**
 * Region given by centre and radius, identified by name.
 */
public class MonitoredRegion {
    private double latitude;
    private double longitude;
    private int radius;
    private String name;

    public String getId() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Regions with the same name are equal whatever their coordinates and radius.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MonitoredRegion)) {
            return false;
        }
        MonitoredRegion other = (MonitoredRegion) obj;
        return name.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return this.name + "(" + this.latitude + "," + this.longitude + "," + this.radius + ")";
    }

    public void setId(String name) {
        this.name = name;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Expects exactly four comma-separated fields, name,lat,lon,radius, e.g.
     * "home,40.7,-74.0,150". Any other count throws Exception, and a bad number throws
     * NumberFormatException. Fields are not trimmed.
     */
    public static MonitoredRegion parse(String data) throws Exception {
        String[] parts = data.split(",");
        MonitoredRegion region = new MonitoredRegion();
        if (parts.length == 4) {
            region.setId(parts[0]);
            region.setLatitude(Double.parseDouble(parts[1]));
            region.setLongitude(Double.parseDouble(parts[2]));
            region.setRadius(Integer.parseInt(parts[3]));
            return region;
        }
        throw new Exception("Invalid region format: " + data);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
