package com.bralevo.middle;

import com.bralevo.middle.analytics.Analytics;
import com.bralevo.middle.data.Repository;
import com.bralevo.middle.deviceprint.DevicePrint;
import com.bralevo.middle.settings.Settings;

import io.reactivex.Completable;

/**
 * The app's services, as the services themselves see them.
 */
public interface IMiddleLayer {
    /**
     * The reactive types here come from io.reactivex (RxJava 2); Lobby turns them into rx types
     * with RxBridge.
     */
    Repository getRepository();

    Settings getSettings();

    boolean needValidation();

    DevicePrint getDevicePrint();

    Analytics getAnalytics();

    /**
     * Loads the licensee's external URL JSON again; completes at once when the brand has none.
     */
    Completable reloadExternalJsonCompletable();

    /**
     * The user has logged out: services that keep the player's data drop it.
     */
    void onLogout();
}
