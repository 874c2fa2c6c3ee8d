package com.bralevo.middle.model.config;

import java.util.Map;

/**
 * The environment config: the casino and the addresses of the servers the app talks to. Read by
 * Gson from the environment config JSON; each key is the field's name.
 */
public class LicenseeEnvironmentConfig {
    private String casinoName;
    private String gatewayUrl;
    private String servicesUrl;
    private String jackpotUrl;
    private boolean passEnabled;
    private boolean usePassTokenForExternalUrls;
    private boolean clearLocalStorage;
    private String lastLoginResponseTimeFormat;
    private String lastLoginResponseTimeZone;
    /**
     * Keyed by system type. Null when the config has no "tokens" key.
     */
    private Map<String, TokenInfo> tokens;
    private String velveTecEngineUrl;
    private String velveTecTrueIpUrl;

    public String getCasinoName() {
        return casinoName;
    }

    /** The UMS gateway's WebSocket address. */
    public String getGatewayUrl() {
        return gatewayUrl;
    }

    /** The base address of the HTTP services. */
    public String getServicesUrl() {
        return servicesUrl;
    }

    public String getJackpotUrl() {
        return jackpotUrl;
    }

    public boolean isPassEnabled() {
        return passEnabled;
    }

    public boolean getUsePassTokenForExternalUrls() {
        return usePassTokenForExternalUrls;
    }

    /**
     * Read from the key "clearLocalStorage". Only the getter's name differs.
     */
    public boolean needClearLocalStorage() {
        return clearLocalStorage;
    }

    public String getLastLoginResponseTimeFormat() {
        return lastLoginResponseTimeFormat;
    }

    public String getLastLoginResponseTimeZone() {
        return lastLoginResponseTimeZone;
    }

    public TokenInfo getTokenInfo(String systemType) {
        // Null when there are no tokens or none for this system type.
        return tokens == null ? null : tokens.get(systemType);
    }

    /** The VelveTec geolocation engine's address; none keeps the SDK's own. */
    public String getVelveTecEngineUrl() {
        return velveTecEngineUrl;
    }

    /** The TrueIp service's address; none leaves TrueIp out of the geolocation. */
    public String getVelveTecTrueIpUrl() {
        return velveTecTrueIpUrl;
    }
}
