package com.bralevo.casino.gateway.game.messages.common;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Casino gateway request for the server's time.
 */
public class ServerTimeRequest extends RequestMessage {
    public static final Integer ID = MessagesEnum.ServerTimeRequest.getId();


    /**
     * It carries nothing but its type; the answer is a ServerTimeResponse.
     */
    public ServerTimeRequest() {
        super(ID);
    }
}
