package com.velvetec.safetynet;

import android.content.Context;

import com.velvetec.trueip.DeviceInfo;
import com.velvetec.trueip.Logger;
import com.google.android.gms.safetynet.SafetyNet;

/**
 * Chooses a SafetyNet client based on which library version the app includes.
 */
public final class AttestationFactory {

    /**
     * Determines approach to create SateyNet client
     *
     * @return SafetyNet client instance or null if Google Play Services on device is not available
     */
    public static AttestationClient create(Context context) {
        AttestationClient safetyNetClient = null;

        // Tries the newer client first and falls back to the GoogleApiClient one when it cannot be
        // built.
        if (DeviceInfo.isGooglePlayServicesAvailable(context)) {
            safetyNetClient = createPlayServices1101(context);
            if (safetyNetClient == null) {
                safetyNetClient = new Attestation780Client(context);
            }
        } else {
            Logger.error("Can not check SafetyNet. Details: Google Play Services on device is not available.");
        }
        return safetyNetClient;
    }

    static AttestationClient createPlayServices1101(Context context) {
        AttestationClient c = null;
        try {
            // Catching Error as well covers NoClassDefFoundError and NoSuchMethodError thrown when
            // the newer API classes are missing.
            c = new Attestation1101Client(context);
        } catch (Error e) {
            Logger.info("Operator app included SafetyNet version below 11.0.1");
        } catch (Exception e1) {
            Logger.info("Operator app included SafetyNet version below 11.0.1");
        }
        return c;
    }

    /**
     * Validates if SafetyNet package was included in APP
     */
    public static boolean isAvailable(Context context) {
        return has1101Package(context) || has780Package(context);
    }

    /**
     * Validates if SafetyNet 11.0.1 included in App
     */
    public static boolean has1101Package(Context context) {
        try {
            // The created client is discarded; the call only checks that the newer API links.
            SafetyNet.getClient(context);
            return true;
        } catch (Error e) {
            Logger.info("No SafetyNet 1101 package found");
        } catch (Exception e1) {
            Logger.info("No SafetyNet 1101 package found");
        }
        return false;
    }

    /**
     * Validates if SafetyNet below 11.0.1 included in App
     */
    public static boolean has780Package(Context context) {
        try {
            // check SafetyNet class in complied code
            context.getClassLoader().loadClass(SafetyNet.API.getClass().getName());
            return true;
        } catch (Error e) {
            Logger.info("No SafetyNet 780 package found");
        } catch (Exception e1) {
            Logger.info("No SafetyNet 780 package found");
        }
        return false;
    }
}
