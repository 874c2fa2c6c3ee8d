package com.velvetec.trueip;

/**
 * Distances on the earth's surface.
 */
public class GeoUtils {
    /**
     * Mean earth radius for a sphere model.
     */
    private static final double EARTH_RADIUS_M = 6371000.0;

    /** Great-circle (haversine) distance in metres; note the order: both latitudes, then both longitudes. */
    public static double distance(double lat1, double lat2, double lon1, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Example: one degree of latitude is 6371000 × π/180, about 111195 m.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }
}
