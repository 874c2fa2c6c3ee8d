/*
 * Holds one geofence transition as read-only values (region id, transition code, timestamp, radius
 * and label), all set once through the constructor and exposed through getters.
 */
package com.velvetec.geofence;

public class GeofenceEvent {
    private long timestamp;
    private int code;
    private int radius;
    private String label;
    /**
     * The empty-string default is always overwritten by the constructor with whatever id is
     * passed, null included.
     */
    private String id = "";

    public GeofenceEvent(String id, int transition, long timestamp, int longitude, int latitude, int radius, String label) {
        this.id = id;
        this.code = transition;
        this.timestamp = timestamp;
        this.radius = radius;
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRadius() {
        return radius;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

}
