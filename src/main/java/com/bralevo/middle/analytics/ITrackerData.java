package com.bralevo.middle.analytics;

/**
 * What the trackers learn about the signed-in user.
 */
public interface ITrackerData {
    /**
     * Null after logout, when the trackers get data with no customer id.
     */
    String getCustomerId();
}
