package com.bralevo.middle.ums.message;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request for the logged-in player's details.
 */
public class GetPlayerInfoRequest extends AbstractCorrelationIdGalaxyRequest {
    public static final Integer ID = MessagesEnum.UMSGW_GetPlayerInfoRequest.getId();


    /**
     * The class has no fields of its own; only its message id sets it apart.
     */
    public GetPlayerInfoRequest() {
        super(ID);
    }
}
