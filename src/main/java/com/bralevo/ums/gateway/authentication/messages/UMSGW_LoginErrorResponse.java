package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a login or terms acceptance.
 */
public class UMSGW_LoginErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * Used for both logins and terms acceptance. The echoed correlation id, not the message id,
     * tells the two apart.
     */
    public static final Integer ID = MessagesEnum.UMSGW_LoginErrorResponse.getId();

    public UMSGW_LoginErrorResponse() {
        super(ID);
    }

    public UMSGW_LoginErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
