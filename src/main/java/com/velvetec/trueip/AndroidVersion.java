package com.velvetec.trueip;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Platform level checks. Several names are kept for the same level because callers use them.
 */
public class AndroidVersion {
    /**
     * Each method compares SDK_INT with one level; methods that share a level give the same
     * answer.
     */
    private static boolean atLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static boolean supportsElapsedRealtimeNanos() {
        return atLeast(17);
    }

    public static boolean hasElapsedRealtimeNanos() {
        return atLeast(17);
    }

    public static boolean isJellyBeanMr1OrAbove() {
        return atLeast(17);
    }

    public static boolean isJellyBeanMr2OrAbove() {
        return atLeast(18);
    }

    public static boolean hasNewLocationApis() {
        return atLeast(18);
    }

    public static boolean isQuitSafelySupported() {
        return atLeast(18);
    }

    public static boolean isAtLeastKitKat() {
        return atLeast(19);
    }

    public static boolean isLollipopOrAbove() {
        return atLeast(21);
    }

    public static boolean isLollipopOrLater() {
        return atLeast(21);
    }

    public static boolean isLollipopMr1OrAbove() {
        return atLeast(22);
    }

    public static boolean isMarshmallowOrAbove() {
        return atLeast(23);
    }

    public static boolean isNougatOrAbove() {
        return atLeast(24);
    }

    public static boolean isAtLeastNougat() {
        return atLeast(24);
    }

    public static boolean supportsGnssStatus() {
        return atLeast(24);
    }

    public static boolean isOreoOrAbove() {
        return atLeast(26);
    }

    public static boolean isOreoOrLater() {
        return atLeast(26);
    }

    public static boolean isPieOrAbove() {
        return atLeast(28);
    }

    public static boolean isQOrAbove() {
        return atLeast(29);
    }

    public static boolean isQOrLater() {
        return atLeast(29);
    }

    public static boolean isAtLeastQ() {
        return atLeast(29);
    }

    /** The device-wide location switch. */
    public static boolean isLocationServicesEnabled(Context context) {
        // From level 28 the LocationManager answers directly; a missing manager counts as off.
        if (isPieOrAbove()) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isLocationEnabled();
        }
        // Older levels read the LOCATION_MODE secure setting; when it is absent, the default makes
        // this read as off.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }
}
