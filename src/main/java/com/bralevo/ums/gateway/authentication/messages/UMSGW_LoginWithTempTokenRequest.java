package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request to log in with a temporary token issued for the user.
 */
public class UMSGW_LoginWithTempTokenRequest extends AbstractCorrelationIdGalaxyRequest {
    public static final Integer ID = MessagesEnum.UMSGW_LoginWithTempTokenRequest.getId();

    private String userName;
    /**
     * The token is issued for this user name. It is accepted only once, so a retry needs a new
     * token.
     */
    private String tempToken;

    public UMSGW_LoginWithTempTokenRequest() {
        super(ID);
    }

    public UMSGW_LoginWithTempTokenRequest(String userName, String tempToken) {
        super(ID);
        this.userName = userName;
        this.tempToken = tempToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getTempToken() {
        return tempToken;
    }
}
