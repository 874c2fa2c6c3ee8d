package com.bralevo.casino.gateway.authentication.messages;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Casino gateway request to log out; no reply.
 */
public class LogoutRequest extends RequestMessage {
    public static final Integer ID = MessagesEnum.LogoutRequest.getId();

    private int reason;

    public LogoutRequest() {
        super(ID);
    }

    /**
     * Built from logout's argument; the reason code is not checked here.
     */
    public LogoutRequest(int reason) {
        super(ID);
        this.reason = reason;
    }
}
