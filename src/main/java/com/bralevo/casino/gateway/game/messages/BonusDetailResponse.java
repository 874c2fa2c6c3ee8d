package com.bralevo.casino.gateway.game.messages;

import com.bralevo.casino.common.types.messages.BonusDetailInfo;
import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Reply to a bonus details request.
 */
public class BonusDetailResponse extends DataResponseMessage<BonusDetailInfo> {
    public static final Integer ID = MessagesEnum.BonusDetailResponse.getId();

    public BonusDetailResponse() {
        super(ID);
    }

    /**
     * The bonus travels under "data"; the no-argument form leaves it null until it is set.
     */
    public BonusDetailResponse(BonusDetailInfo data) {
        super(ID, data);
    }
}
