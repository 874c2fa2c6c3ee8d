package com.bralevo.middle.network;

import com.bralevo.middle.data.Repository;
import com.bralevo.middle.model.config.TokenInfo;

/**
 * The connection's settings, read from the environment config when asked, so they follow the
 * loaded config.
 */
public class NetworkConfiguration {
    /**
     * This is fixed for the platform and is not read from the licensee's config.
     */
    private static final String CLIENT_TYPE = "android";

    private final Repository repository;

    public NetworkConfiguration(Repository repository) {
        this.repository = repository;
    }

    /**
     * Nothing is cached: each call reads the repository again, so a reloaded config changes the
     * URL that the next connect uses.
     */
    public String getGatewayUrl() {
        return repository.getLicenseeEnvironmentConfig().getGatewayUrl();
    }

    public String getCasinoName() {
        return repository.getLicenseeEnvironmentConfig().getCasinoName();
    }

    public TokenInfo getTokenInfo(String systemType) {
        return repository.getLicenseeEnvironmentConfig().getTokenInfo(systemType);
    }

    public String getClientType() {
        return CLIENT_TYPE;
    }
}
