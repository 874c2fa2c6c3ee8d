package com.bralevo.middle.analytics;

/**
 * The signed-in user's data handed to the trackers, built with {@link Builder}.
 */
public class TrackerData implements ITrackerData {
    private final String customerId;

    private TrackerData(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public String getCustomerId() {
        return customerId;
    }

    public static class Builder {
        /**
         * Stays null unless it is set.
         */
        private String customerId;

        public Builder setCustomerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public TrackerData build() {
            // Each build makes a new object; later setter calls don't change objects already
            // built.
            return new TrackerData(customerId);
        }
    }
}
