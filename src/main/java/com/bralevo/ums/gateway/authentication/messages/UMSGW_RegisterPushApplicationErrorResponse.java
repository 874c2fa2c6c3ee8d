package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a push registration.
 */
public class UMSGW_RegisterPushApplicationErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * The failure of a push registration. On success, UMSGW_RegisterPushApplicationResponse
     * carries the registration id instead.
     */
    public static final Integer ID = MessagesEnum.UMSGW_RegisterPushApplicationErrorResponse.getId();

    public UMSGW_RegisterPushApplicationErrorResponse() {
        super(ID);
    }

    public UMSGW_RegisterPushApplicationErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
