package com.velvetec.trueip;

import java.util.UUID;

/**
 * Identifiers the SDK makes for requests.
 */
public class DeviceIds {
    /** A new random id. */
    public static String generateId() {
        // Each call makes a new random (version 4) UUID in its 36-character hyphenated form.
        return UUID.randomUUID().toString();
    }
}
