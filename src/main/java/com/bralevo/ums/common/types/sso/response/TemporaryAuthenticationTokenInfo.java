package com.bralevo.ums.common.types.sso.response;

import com.bralevo.core.common.types.api.IData;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;

/**
 * A temporary token, accepted once in place of the session token.
 */
public class TemporaryAuthenticationTokenInfo extends AbstractCorrelationIdInfo implements IData {
    /**
     * Null when built with no arguments. The token stands in for the session token once.
     */
    private String token;

    public TemporaryAuthenticationTokenInfo() {
    }

    public TemporaryAuthenticationTokenInfo(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
