package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request to log in with a token from an external sign-in.
 */
public class UMSGW_LoginByExternalTokenRequest extends AbstractCorrelationIdGalaxyRequest {
    public static final Integer ID = MessagesEnum.UMSGW_LoginByExternalTokenRequest.getId();

    /**
     * The user name is sent together with the external token. The constructor order is userName,
     * then token, matching IAuthenticationService.loginByExternalToken.
     */
    private String userName;
    private String externalToken;

    public UMSGW_LoginByExternalTokenRequest() {
        super(ID);
    }

    public UMSGW_LoginByExternalTokenRequest(String userName, String externalToken) {
        super(ID);
        this.userName = userName;
        this.externalToken = externalToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getExternalToken() {
        return externalToken;
    }
}
