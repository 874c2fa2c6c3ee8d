package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.LoginResponseInfo;

/**
 * Reply to a login or terms acceptance.
 */
public class UMSGW_LoginResponse extends DataResponseMessage<LoginResponseInfo> {
    /**
     * The success reply to both login and terms acceptance. Failures come as
     * UMSGW_LoginErrorResponse instead.
     */
    public static final Integer ID = MessagesEnum.UMSGW_LoginResponse.getId();

    public UMSGW_LoginResponse() {
        super(ID);
    }

    public UMSGW_LoginResponse(LoginResponseInfo data) {
        super(ID, data);
    }
}
