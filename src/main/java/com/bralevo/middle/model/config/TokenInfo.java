package com.bralevo.middle.model.config;

/**
 * The UMS system and service a temporary token is asked for.
 */
public class TokenInfo {
    /**
     * Both stay null when their keys are missing.
     */
    private String systemId;
    private String serviceType;

    public String getSystemId() {
        return systemId;
    }

    public String getServiceType() {
        return serviceType;
    }
}
