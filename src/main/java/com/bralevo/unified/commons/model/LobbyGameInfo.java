package com.bralevo.unified.commons.model;

import android.os.Parcel;

/**
 * A game as the lobby lists it.
 */
public class LobbyGameInfo extends GameInfo {

    public LobbyGameInfo() {
    }

    public LobbyGameInfo(String id, String name, @GameEngine.Type int engineType) {
        super(id, name, engineType);
    }

    protected LobbyGameInfo(Parcel in) {
        super(in);
    }

    /**
     * Without its own CREATOR, an unparcelled LobbyGameInfo would come back as a plain GameInfo.
     * It adds no fields, so the parent's parcel order holds.
     */
    public static final Creator<LobbyGameInfo> CREATOR = new Creator<LobbyGameInfo>() {
        @Override
        public LobbyGameInfo createFromParcel(Parcel in) {
            return new LobbyGameInfo(in);
        }

        @Override
        public LobbyGameInfo[] newArray(int size) {
            return new LobbyGameInfo[size];
        }
    };
}
