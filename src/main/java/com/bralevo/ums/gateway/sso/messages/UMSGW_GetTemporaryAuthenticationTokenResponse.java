package com.bralevo.ums.gateway.sso.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.sso.response.TemporaryAuthenticationTokenInfo;

/**
 * Reply carrying a temporary token.
 */
public class UMSGW_GetTemporaryAuthenticationTokenResponse extends DataResponseMessage<TemporaryAuthenticationTokenInfo> {
    /**
     * The payload holds the token, which is accepted once in place of the session token.
     */
    public static final Integer ID = MessagesEnum.UMSGW_GetTemporaryAuthenticationTokenResponse.getId();

    public UMSGW_GetTemporaryAuthenticationTokenResponse() {
        super(ID);
    }

    public UMSGW_GetTemporaryAuthenticationTokenResponse(TemporaryAuthenticationTokenInfo data) {
        super(ID, data);
    }
}
