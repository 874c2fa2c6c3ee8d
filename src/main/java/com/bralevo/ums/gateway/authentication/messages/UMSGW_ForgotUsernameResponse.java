package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.ResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Reply to a forgot-username request: the username was found and sent to the player.
 */
public class UMSGW_ForgotUsernameResponse extends ResponseMessage {
    /**
     * A success that carries no payload. The username itself goes to the player, not to the
     * client.
     */
    public static final Integer ID = MessagesEnum.UMSGW_ForgotUsernameResponse.getId();

    public UMSGW_ForgotUsernameResponse() {
        super(ID);
    }
}
