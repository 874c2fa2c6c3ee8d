package com.velvetec.trueip;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The running process names an app can still see when the service list is not available: its own.
 */
public class DefaultProcessNames {
    /**
     * The result is never null: an empty list stands for no service or no processes.
     */
    public static List<String> getProcessNames() {
        List<String> names = new ArrayList<>();
        ActivityManager am = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager and a null process list both leave the list empty.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                names.add(process.processName);
            }
        }
        return names;
    }
}
