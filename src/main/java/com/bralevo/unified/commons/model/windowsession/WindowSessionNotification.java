package com.bralevo.unified.commons.model.windowsession;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A notice the server gives about a game window session. A notice with an action asks the user
 * to accept or decline it; a manual-close notice stays queued until the user closes it.
 */
public class WindowSessionNotification implements Parcelable {
    public static final String BUNDLE_KEY = "windowSessionNotification";

    private final String windowSessionId;
    private final String actionId;
    private final String message;
    private final boolean manualClose;

    public WindowSessionNotification(String windowSessionId, String actionId, String message, boolean manualClose) {
        this.windowSessionId = windowSessionId;
        this.actionId = actionId;
        this.message = message;
        this.manualClose = manualClose;
    }

    /**
     * Reads in the order writeToParcel writes. The flag travels as one byte, and any non-zero
     * value reads as true.
     */
    protected WindowSessionNotification(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readByte() != 0);
    }

    public String getWindowSessionId() {
        return windowSessionId;
    }

    /**
     * Null for a notice that asks nothing of the user.
     */
    public String getActionId() {
        return actionId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isManualClose() {
        return manualClose;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(windowSessionId);
        dest.writeString(actionId);
        dest.writeString(message);
        // Written as 1 or 0, one byte, to match the constructor's read.
        dest.writeByte((byte) (manualClose ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs a public static field named CREATOR; renaming it breaks unparcelling.
     */
    public static final Creator<WindowSessionNotification> CREATOR = new Creator<WindowSessionNotification>() {
        @Override
        public WindowSessionNotification createFromParcel(Parcel in) {
            return new WindowSessionNotification(in);
        }

        @Override
        public WindowSessionNotification[] newArray(int size) {
            return new WindowSessionNotification[size];
        }
    };
}
