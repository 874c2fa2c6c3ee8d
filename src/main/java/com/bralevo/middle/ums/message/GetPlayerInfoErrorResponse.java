package com.bralevo.middle.ums.message;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a player info request.
 */
public class GetPlayerInfoErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * Both constructors tag the message with this id, which is what ties the class to the player
     * info error reply.
     */
    public static final Integer ID = MessagesEnum.UMSGW_GetPlayerInfoErrorResponse.getId();

    public GetPlayerInfoErrorResponse() {
        super(ID);
    }

    public GetPlayerInfoErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
