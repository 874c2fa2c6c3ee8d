package com.bralevo.casino.gateway.game.messages;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Casino gateway request for game advice around one game.
 */
public class ExtendedGameAdvisorRequest extends RequestMessage {
    public static final Integer ID = MessagesEnum.ExtendedGameAdvisorRequest.getId();

    private String sessionToken;
    private int mode;
    private String gameId;

    public ExtendedGameAdvisorRequest() {
        super(ID);
    }

    /**
     * The argument order matches extendedGameAdvisor. sessionToken and gameId are both Strings, so
     * swapping them would compile.
     */
    public ExtendedGameAdvisorRequest(String sessionToken, int mode, String gameId) {
        super(ID);
        this.sessionToken = sessionToken;
        this.mode = mode;
        this.gameId = gameId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public int getMode() {
        return mode;
    }

    public String getGameId() {
        return gameId;
    }
}
