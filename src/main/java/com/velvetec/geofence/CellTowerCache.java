package com.velvetec.geofence;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.trueip.AppContext;
import com.velvetec.trueip.DeviceInfo;
import com.velvetec.trueip.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches GSM serving cells seen by this listener, keyed by cell id. An entry expires maxAgeMillis
 * after it was first stored. The default of 300000 ms is five minutes; the constructor replaces
 * it.
 */
public class CellTowerCache extends PhoneStateListener {
    private Lock lock = new ReentrantLock();
    private Map<Integer, CellTowerInfo> towers = new HashMap<>();
    private long maxAgeMillis = 300000;

    /**
     * Registers for cell location and signal strength updates in one call. A SecurityException
     * from listen is turned into a PermissionNotGrantedException through DeviceInfo.
     */
    public CellTowerCache(long maxAge) throws PermissionNotGrantedException {
        maxAgeMillis = maxAge;
        towers.clear();
        TelephonyManager tm = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            tm.listen(this, LISTEN_CELL_LOCATION | LISTEN_SIGNAL_STRENGTHS);
        } catch (SecurityException se) {
            DeviceInfo.throwPermissionNotGranted();
        }
    }

    /**
     * Caller must hold lock. An entry stored at t=1000 with maxAge 300000 is kept until 301000 and
     * removed by the first purge after that. Purging runs only in the two callbacks, so isEmpty
     * and getTowers can still see expired entries.
     */
    private void purgeExpired() {
        Iterator<Map.Entry<Integer, CellTowerInfo>> iter = towers.entrySet().iterator();
        while (iter.hasNext()) {
            if (iter.next().getValue().getTimestamp() + maxAgeMillis < System.currentTimeMillis()) {
                iter.remove();
            }
        }
    }

    /**
     * The new age also applies to entries already stored, from the next purge on.
     */
    public void setMaxAge(long newMax) {
        try {
            lock.lock();
            maxAgeMillis = newMax;
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        try {
            lock.lock();
            return towers.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        try {
            lock.lock();
            purgeExpired();
            if (!(location instanceof GsmCellLocation)) {
                Logger.warning("There is only GsmCellLocation supported! You need to extend this callback in order to support CDMA raido!");
                return;
            }
            GsmCellLocation gsmLocation = (GsmCellLocation) location;
            // A known cell returns early, so its timestamp is not refreshed and it expires by the
            // time it was first seen.
            if (towers.containsKey(gsmLocation.getCid())) {
                return;
            }
            CellTowerInfo ti = null;
            // Integer.MAX_VALUE is kept when the operator string is missing or cannot be parsed.
            int mcc = Integer.MAX_VALUE;
            int mnc = Integer.MAX_VALUE;
            String mccStr = "";
            String mncStr = "";
            TelephonyManager telephony = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);
            String mccMnc = telephony.getNetworkOperator();
            // The operator string is the 3-digit MCC followed by the MNC, e.g. "310260" gives 310
            // and 260. With exactly 3 characters the MNC is empty, fails to parse and stays
            // Integer.MAX_VALUE.
            if (mccMnc != null && mccMnc.length() >= 3) {
                mccStr = mccMnc.substring(0, 3);
                mncStr = mccMnc.substring(3);
                try {
                    mcc = Integer.parseInt(mccStr);
                } catch (Exception e) {
                    Logger.logException(e, "An exception while parsing Mobile Country Code from network operator (MCC+MNC). Value: {0}", new Object[]{Logger.sanitize(mccStr)});
                }
                try {
                    mnc = Integer.parseInt(mncStr);
                } catch (Exception e) {
                    Logger.logException(e, "An exception while parsing Mobile Network Code from network operator (MCC+MNC). Details: {0}", new Object[]{Logger.sanitize(mncStr)});
                }
            }
            ti = new CellTowerInfo(gsmLocation.getCid(), gsmLocation.getLac(), mcc, mnc, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, System.currentTimeMillis());
            towers.put(gsmLocation.getCid(), ti);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        try {
            lock.lock();
            purgeExpired();
            TelephonyManager telephony = (TelephonyManager) AppContext.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation location = telephony.getCellLocation();
            if (location instanceof GsmCellLocation) {
                GsmCellLocation gsmLocation = (GsmCellLocation) location;
                // Uses the device's current cell rather than one carried by the callback, and only
                // updates a cell that is already cached. For example, ASU 20 gives 2*20-113 = -73
                // dBm.
                if (towers.containsKey(gsmLocation.getCid())) {
                    // GSM ASU converted to dBm
                    towers.get(gsmLocation.getCid()).setSignalStrength((2 * signalStrength.getGsmSignalStrength()) - 113);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * The list is new, but the CellTowerInfo objects in it are the cached ones, so later signal
     * updates show through.
     */
    public List<CellTowerInfo> getTowers() {
        List<CellTowerInfo> result = new ArrayList<>();
        try {
            lock.lock();
            for (Map.Entry<Integer, CellTowerInfo> item : towers.entrySet()) {
                result.add(item.getValue());
            }
        } finally {
            lock.unlock();
        }
        return result;
    }
}
