package com.bralevo.casino.gateway.game.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.middle.model.gameadvisor.GameAdvisorData;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Reply to a game advisor request.
 */
public class ExtendedGameAdvisorResponse extends DataResponseMessage<GameAdvisorData> {
    public static final Integer ID = MessagesEnum.ExtendedGameAdvisorResponse.getId();

    public ExtendedGameAdvisorResponse() {
        super(ID);
    }

    /**
     * The advice travels under "data"; the no-argument form leaves it null until it is set.
     */
    public ExtendedGameAdvisorResponse(GameAdvisorData data) {
        super(ID, data);
    }
}
