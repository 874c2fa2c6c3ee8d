package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request to end the session of this connection.
 */
public class UMSGW_LogoutRequest extends AbstractCorrelationIdGalaxyRequest {
    /**
     * No fields beyond the correlation id. The session it ends is the one of this connection.
     */
    public static final Integer ID = MessagesEnum.UMSGW_LogoutRequest.getId();


    public UMSGW_LogoutRequest() {
        super(ID);
    }
}
