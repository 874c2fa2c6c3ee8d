package com.bralevo.unified.commons.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A game of the lobby: its id and name, the engine that runs it (see {@link GameEngine}) and
 * where its page comes from.
 */
public class GameInfo implements Parcelable {

    /**
     * What a game is built with.
     */
    public enum GameTechnology {
        HTML,
        NATIVE
    }

    /**
     * How an HTML game page is reached: embedded in the app's game screen, or through a redirect.
     */
    public enum IntegrationType {
        EMBEDDED,
        REDIRECT
    }

    private String id;
    private String name;
    /**
     * 0 after the no-arg constructor, which is none of the GameEngine values.
     */
    @GameEngine.Type
    private int engineType;
    private String gameType;
    private String liveGameId;
    private String gameURL;
    private String tableId;
    private String networkId;
    private String physicalTableId;
    private IntegrationType integrationType;
    private GameTechnology gameTechnology;

    public GameInfo() {
    }

    public GameInfo(String id, String name, @GameEngine.Type int engineType) {
        this.id = id;
        this.name = name;
        this.engineType = engineType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must go in the same
     * place in both.
     */
    protected GameInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        engineType = in.readInt();
        gameType = in.readString();
        liveGameId = in.readString();
        gameURL = in.readString();
        tableId = in.readString();
        networkId = in.readString();
        physicalTableId = in.readString();
        int integration = in.readInt();
        // -1 stands for null. Any other value is an ordinal, so the enum constants must keep their
        // order while a parcel can still be read back.
        integrationType = integration < 0 ? null : IntegrationType.values()[integration];
        int technology = in.readInt();
        gameTechnology = technology < 0 ? null : GameTechnology.values()[technology];
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @GameEngine.Type
    public int getEngineType() {
        return engineType;
    }

    public void setEngineType(@GameEngine.Type int engineType) {
        this.engineType = engineType;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public String getLiveGameId() {
        return liveGameId;
    }

    public void setLiveGameId(String liveGameId) {
        this.liveGameId = liveGameId;
    }

    public String getGameURL() {
        return gameURL;
    }

    public void setGameURL(String gameURL) {
        this.gameURL = gameURL;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getPhysicalTableId() {
        return physicalTableId;
    }

    public void setPhysicalTableId(String physicalTableId) {
        this.physicalTableId = physicalTableId;
    }

    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public GameTechnology getGameTechnology() {
        return gameTechnology;
    }

    public void setGameTechnology(GameTechnology gameTechnology) {
        this.gameTechnology = gameTechnology;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(engineType);
        dest.writeString(gameType);
        dest.writeString(liveGameId);
        dest.writeString(gameURL);
        dest.writeString(tableId);
        dest.writeString(networkId);
        dest.writeString(physicalTableId);
        // Null is written as -1, otherwise the ordinal, e.g. REDIRECT as 1.
        dest.writeInt(integrationType == null ? -1 : integrationType.ordinal());
        dest.writeInt(gameTechnology == null ? -1 : gameTechnology.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This CREATOR always builds a GameInfo. Subclasses need their own to come back as themselves.
     */
    public static final Creator<GameInfo> CREATOR = new Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel in) {
            return new GameInfo(in);
        }

        @Override
        public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
    };
}
