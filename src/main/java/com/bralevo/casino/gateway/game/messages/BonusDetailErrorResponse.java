package com.bralevo.casino.gateway.game.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a bonus details request.
 */
public class BonusDetailErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * A message type separate from BonusDetailResponse, so handlers tell an error from a result by
     * ID.
     */
    public static final Integer ID = MessagesEnum.BonusDetailErrorResponse.getId();

    public BonusDetailErrorResponse() {
        super(ID);
    }

    /**
     * The error travels under "data", like every DataResponseMessage payload.
     */
    public BonusDetailErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
