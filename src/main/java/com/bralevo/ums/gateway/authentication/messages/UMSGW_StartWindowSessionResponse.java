package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.ResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Sent by the gateway when a game window session starts.
 */
public class UMSGW_StartWindowSessionResponse extends ResponseMessage {
    /**
     * Carries no payload. The message id alone signals that a game window session started.
     */
    public static final Integer ID = MessagesEnum.UMSGW_StartWindowSessionResponse.getId();

    public UMSGW_StartWindowSessionResponse() {
        super(ID);
    }
}
