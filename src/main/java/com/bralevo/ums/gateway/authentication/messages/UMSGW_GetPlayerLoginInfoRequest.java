package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request for the logged-in player's login times.
 */
public class UMSGW_GetPlayerLoginInfoRequest extends AbstractCorrelationIdGalaxyRequest {
    /**
     * Carries nothing but its correlation id. The player is the logged-in one, so no user name is
     * sent.
     */
    public static final Integer ID = MessagesEnum.UMSGW_GetPlayerLoginInfoRequest.getId();


    public UMSGW_GetPlayerLoginInfoRequest() {
        super(ID);
    }
}
