package com.bralevo.ums.gateway.sso.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a temporary token request.
 */
public class UMSGW_GetTemporaryAuthenticationTokenErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * The failure of a temporary token request. On success,
     * UMSGW_GetTemporaryAuthenticationTokenResponse carries the token instead.
     */
    public static final Integer ID = MessagesEnum.UMSGW_GetTemporaryAuthenticationTokenErrorResponse.getId();

    public UMSGW_GetTemporaryAuthenticationTokenErrorResponse() {
        super(ID);
    }

    public UMSGW_GetTemporaryAuthenticationTokenErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
