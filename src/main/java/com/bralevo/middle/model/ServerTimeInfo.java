package com.bralevo.middle.model;

/**
 * A server time as "yyyy-MM-dd HH:mm:ss".
 */
public class ServerTimeInfo {
    private String time;

    /**
     * Leaves time null.
     */
    public ServerTimeInfo() {
    }

    public ServerTimeInfo(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }
}
