package com.bralevo.casino.gateway.game.messages.common;

import com.bralevo.core.messages.api.ResponseMessage;
import com.bralevo.middle.model.ServerTimeInfo;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * The server's time, answering a server time request.
 */
public class ServerTimeResponse extends ResponseMessage {
    public static final Integer ID = MessagesEnum.ServerTimeResponse.getId();

    /**
     * Held in its own field rather than under "data", unlike the DataResponseMessage replies.
     */
    private ServerTimeInfo serverTimeInfo;

    public ServerTimeResponse() {
        super(ID);
    }

    public ServerTimeResponse(ServerTimeInfo serverTimeInfo) {
        super(ID);
        this.serverTimeInfo = serverTimeInfo;
    }

    public ServerTimeInfo getServerTimeInfo() {
        return serverTimeInfo;
    }
}
