package com.bralevo.casino.gateway.game.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a waiting messages request.
 */
public class WaitingMessagesErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * A message type separate from WaitingMessagesResponse, so handlers tell an error from a
     * result by ID.
     */
    public static final Integer ID = MessagesEnum.WaitingMessagesErrorResponse.getId();

    public WaitingMessagesErrorResponse() {
        super(ID);
    }

    public WaitingMessagesErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
