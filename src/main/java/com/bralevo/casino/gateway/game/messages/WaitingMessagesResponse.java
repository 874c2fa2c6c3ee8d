package com.bralevo.casino.gateway.game.messages;

import com.bralevo.casino.common.types.messages.WaitingMessagesData;
import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Reply to a waiting messages request.
 */
public class WaitingMessagesResponse extends DataResponseMessage<WaitingMessagesData> {
    public static final Integer ID = MessagesEnum.WaitingMessagesResponse.getId();

    public WaitingMessagesResponse() {
        super(ID);
    }

    /**
     * The messages travel under "data"; the no-argument form leaves them null until set.
     */
    public WaitingMessagesResponse(WaitingMessagesData data) {
        super(ID, data);
    }
}
