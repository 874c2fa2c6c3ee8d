package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a logout.
 */
public class UMSGW_LogoutErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * A logout the client asked for can fail with this. A logout the gateway starts itself arrives
     * as UMSGW_UMSLogoutNotification instead.
     */
    public static final Integer ID = MessagesEnum.UMSGW_LogoutErrorResponse.getId();

    public UMSGW_LogoutErrorResponse() {
        super(ID);
    }

    public UMSGW_LogoutErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
