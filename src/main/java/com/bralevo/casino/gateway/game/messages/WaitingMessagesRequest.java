package com.bralevo.casino.gateway.game.messages;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import java.util.List;

/**
 * Casino gateway request for the player's waiting messages of the given types.
 */
public class WaitingMessagesRequest extends RequestMessage {
    public static final Integer ID = MessagesEnum.WaitingMessagesRequest.getId();

    private List<String> messageTypes;

    public WaitingMessagesRequest() {
        super(ID);
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show in the request.
     */
    public WaitingMessagesRequest(List<String> messageTypes) {
        super(ID);
        this.messageTypes = messageTypes;
    }

    public List<String> getMessageTypes() {
        return messageTypes;
    }
}
