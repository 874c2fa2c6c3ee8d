package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.RegisterPushApplicationInfo;

/**
 * Reply to a push registration.
 */
public class UMSGW_RegisterPushApplicationResponse extends DataResponseMessage<RegisterPushApplicationInfo> {
    /**
     * The success reply. Its payload's registration id is the gateway's handle for this device's
     * push registration.
     */
    public static final Integer ID = MessagesEnum.UMSGW_RegisterPushApplicationResponse.getId();

    public UMSGW_RegisterPushApplicationResponse() {
        super(ID);
    }

    public UMSGW_RegisterPushApplicationResponse(RegisterPushApplicationInfo data) {
        super(ID, data);
    }
}
