package com.velvetec.geofence;

import android.location.GnssStatus;
import android.location.GpsSatellite;

import com.velvetec.trueip.AndroidVersion;

/**
 * Holds satellite data taken from a GpsSatellite or from GnssStatus.
 */

public final class SatelliteInfo {

    /**
     * -1 and false mean not reported. The GnssStatus constructor fills svid, cn0 and
     * constellationType, and the GpsSatellite one fills prn and snr. Each leaves the other's
     * fields at these defaults.
     */
    private int svid = -1;
    private int prn = -1;
    private float cn0 = -1.0F;
    private int constellationType = -1;
    private float snr = -1.0F;
    private float azimuth = -1.0F;
    private float elevation = -1.0F;
    private boolean usedInFix = false;
    private boolean hasAlmanac = false;
    private boolean hasEphemeris = false;

    public SatelliteInfo(int svid, float azimuth, float elevation, boolean usedInFix, boolean hasAlmanac, boolean hasEphemeris, float cn0, int constellationType) {
        this.svid = svid;
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.usedInFix = usedInFix;
        this.hasAlmanac = hasAlmanac;
        this.hasEphemeris = hasEphemeris;
        this.cn0 = cn0;
        this.constellationType = constellationType;
    }

    public SatelliteInfo(GpsSatellite satellite) {
        this.prn = satellite.getPrn();
        this.snr = satellite.getSnr();
        this.azimuth = satellite.getAzimuth();
        this.elevation = satellite.getElevation();
        this.usedInFix = satellite.usedInFix();
        this.hasAlmanac = satellite.hasAlmanac();
        this.hasEphemeris = satellite.hasEphemeris();
    }

    public float getAzimuth() {
        return azimuth;
    }

    public float getCn() {
        return cn0;
    }

    /**
     * Codes 1 to 6 follow the GnssStatus constellation constants. Any other code, including the -1
     * left by the GpsSatellite constructor, gives "unknown". Where GnssStatus is not supported the
     * result is "unsupported" whatever the type.
     */
    public String getConstellation() {
        if (AndroidVersion.supportsGnssStatus()) {
            switch (getConstellationType()) {
                case GnssStatus.CONSTELLATION_GPS:
                    return "GPS";
                case GnssStatus.CONSTELLATION_SBAS:
                    return "SBAS";
                case GnssStatus.CONSTELLATION_GLONASS:
                    return "GLONASS";
                case GnssStatus.CONSTELLATION_QZSS:
                    return "QZSS";
                case GnssStatus.CONSTELLATION_BEIDOU:
                    return "BEIDOU";
                case GnssStatus.CONSTELLATION_GALILEO:
                    return "GALILEO";
            }
            return "unknown";
        }
        return "unsupported";
    }

    public int getConstellationType() {
        return constellationType;
    }

    public float getElevation() {
        return elevation;
    }

    public int getPrn() {
        return prn;
    }

    public float getSnr() {
        return snr;
    }

    public int getSvid() {
        return svid;
    }

    public boolean hasAlmanac() {
        return hasAlmanac;
    }

    public boolean hasEphemeris() {
        return hasEphemeris;
    }

    public boolean isUsedInFix() {
        return usedInFix;
    }
}
