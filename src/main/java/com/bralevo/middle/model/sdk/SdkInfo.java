package com.bralevo.middle.model.sdk;

/**
 * One outside SDK of the licensee: its name, id and keys, with optional per-build-type overrides.
 */
public class SdkInfo {
    /**
     * There are no setters, so every field is filled only by deserialization and is null when the
     * config leaves it out.
     */
    private String name;
    private String id;
    private String key;
    private String playstoreKey;
    private SdkInfo development;
    private SdkInfo production;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getPlaystoreKey() {
        return playstoreKey;
    }

    public SdkInfo getDevelopment() {
        return development;
    }

    public SdkInfo getProduction() {
        return production;
    }
}
