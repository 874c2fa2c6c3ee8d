package com.velvetec.geofence;

/**
 * A GSM serving cell seen by CellTowerCache. Integer.MAX_VALUE marks a value that is not known.
 */
public class CellTowerInfo {
    private final int cid;
    private final int lac;
    private final int mcc;
    private final int mnc;
    /**
     * The only mutable value, so a cell already known can take a new reading.
     */
    private int signalStrength;
    private final long timestamp;

    /**
     * @param signalStrength dBm
     * @param psc primary scrambling code (not reported for GSM)
     * @param timingAdvance timing advance (not reported for GSM)
     * @param timestamp wall-clock ms when the cell was first seen
     */
    public CellTowerInfo(int cid, int lac, int mcc, int mnc, int signalStrength, int psc, int timingAdvance, long timestamp) {
        this.cid = cid;
        this.lac = lac;
        this.mcc = mcc;
        this.mnc = mnc;
        this.signalStrength = signalStrength;
        this.timestamp = timestamp;
    }

    public int getCid() {
        return cid;
    }

    public int getLac() {
        return lac;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Ms since the cell was first seen. */
    public long getAge() {
        // Based on the wall clock, so a clock change skews it; setting the clock back can make it
        // negative.
        return System.currentTimeMillis() - timestamp;
    }
}
