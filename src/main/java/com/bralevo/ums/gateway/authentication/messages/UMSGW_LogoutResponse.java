package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.ResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Reply to a logout.
 */
public class UMSGW_LogoutResponse extends ResponseMessage {
    /**
     * Confirms the logout with no payload. Only the message id matters.
     */
    public static final Integer ID = MessagesEnum.UMSGW_LogoutResponse.getId();

    public UMSGW_LogoutResponse() {
        super(ID);
    }
}
