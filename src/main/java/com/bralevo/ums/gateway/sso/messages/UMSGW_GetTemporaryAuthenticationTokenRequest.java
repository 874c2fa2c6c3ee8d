package com.bralevo.ums.gateway.sso.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request for a temporary token that another system accepts in place of the session token.
 */
public class UMSGW_GetTemporaryAuthenticationTokenRequest extends AbstractCorrelationIdGalaxyRequest {
    public static final Integer ID = MessagesEnum.UMSGW_GetTemporaryAuthenticationTokenRequest.getId();

    /**
     * systemId is a boxed Long, so it can be null. realMode is a primitive int and defaults to 0.
     */
    private Long systemId;
    private String serviceType;
    /**
     * The current session token travels with the request. The token returned stands in for it at
     * another system.
     */
    private String sessionToken;
    private String casinoName;
    private String userName;
    private int realMode;

    public UMSGW_GetTemporaryAuthenticationTokenRequest() {
        super(ID);
    }

    /**
     * Same argument order as ISSOService.PASAPI_GetTemporaryAuthenticationToken.
     */
    public UMSGW_GetTemporaryAuthenticationTokenRequest(Long systemId, String serviceType, String sessionToken, String casinoName, String userName, int realMode) {
        super(ID);
        this.systemId = systemId;
        this.serviceType = serviceType;
        this.sessionToken = sessionToken;
        this.casinoName = casinoName;
        this.userName = userName;
        this.realMode = realMode;
    }

    public Long getSystemId() {
        return systemId;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getCasinoName() {
        return casinoName;
    }

    public String getUserName() {
        return userName;
    }

    public int getRealMode() {
        return realMode;
    }
}
