package com.bralevo.casino.gateway.game.messages;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Casino gateway request for the details of one bonus.
 */
public class BonusDetailRequest extends RequestMessage {
    public static final Integer ID = MessagesEnum.BonusDetailRequest.getId();

    private String remoteBonusId;

    public BonusDetailRequest() {
        super(ID);
    }

    /**
     * Built by getBonusDetail from its single argument.
     */
    public BonusDetailRequest(String remoteBonusId) {
        super(ID);
        this.remoteBonusId = remoteBonusId;
    }

    public String getRemoteBonusId() {
        return remoteBonusId;
    }
}
