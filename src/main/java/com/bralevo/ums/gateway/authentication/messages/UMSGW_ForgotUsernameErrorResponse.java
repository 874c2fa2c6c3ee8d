package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a forgot-username request.
 */
public class UMSGW_ForgotUsernameErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * The error travels as the data payload. The no-argument constructor passes no data to the
     * superclass.
     */
    public static final Integer ID = MessagesEnum.UMSGW_ForgotUsernameErrorResponse.getId();

    public UMSGW_ForgotUsernameErrorResponse() {
        super(ID);
    }

    public UMSGW_ForgotUsernameErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
