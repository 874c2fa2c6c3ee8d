package com.bralevo.gateway.api.messages;

import com.bralevo.core.messages.api.ResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Sent by the gateway when it takes no more connections for the player.
 */
public class NoMoreConnectionsNotification extends ResponseMessage {
    /**
     * The message id comes from MessagesEnum, so this class matches the message the gateway sends
     * with that id.
     */
    public static final Integer ID = MessagesEnum.NoMoreConnectionsNotification.getId();

    public NoMoreConnectionsNotification() {
        super(ID);
    }
}
