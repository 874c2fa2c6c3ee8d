package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.ResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Sent by the gateway when it ends the session itself.
 */
public class UMSGW_UMSLogoutNotification extends ResponseMessage {
    /**
     * The gateway sends this on its own, unlike UMSGW_LogoutResponse, which answers the client's
     * own logout.
     */
    public static final Integer ID = MessagesEnum.UMSGW_UMSLogoutNotification.getId();

    public UMSGW_UMSLogoutNotification() {
        super(ID);
    }
}
