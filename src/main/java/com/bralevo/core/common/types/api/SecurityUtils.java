package com.bralevo.core.common.types.api;

/**
 * Keeps secrets out of logs.
 */
public final class SecurityUtils {
    private static final String MASK = "****";
    private static final int SHOWN = 3;

    private SecurityUtils() {
    }

    /**
     * Hides the whole value; null stays null.
     */
    public static String getMaskedValue(String value) {
        // The mask has a fixed length, so it does not reveal how long the value was.
        return value == null ? null : MASK;
    }

    /**
     * Shows the first characters of a value and hides the rest; a value too short to show part
     * of is hidden whole.
     */
    public static String getMaskedPartiallyValue(String value) {
        // For example, a 7-character value shows 3 characters and then "****". Values of 6 or
        // fewer characters are hidden whole, so less than half is ever shown.
        if (value == null || value.length() <= 2 * SHOWN) {
            return getMaskedValue(value);
        }
        return value.substring(0, SHOWN) + MASK;
    }
}
