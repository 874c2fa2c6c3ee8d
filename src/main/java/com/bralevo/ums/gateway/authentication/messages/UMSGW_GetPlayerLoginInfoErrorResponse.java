package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.OGPBaseUmsgwError;

/**
 * Error reply to a player login info request.
 */
public class UMSGW_GetPlayerLoginInfoErrorResponse extends DataResponseMessage<OGPBaseUmsgwError> {
    /**
     * The other reply to a login info request besides UMSGW_GetPlayerLoginInfoResponse. Its
     * payload is the shared error type.
     */
    public static final Integer ID = MessagesEnum.UMSGW_GetPlayerLoginInfoErrorResponse.getId();

    public UMSGW_GetPlayerLoginInfoErrorResponse() {
        super(ID);
    }

    public UMSGW_GetPlayerLoginInfoErrorResponse(OGPBaseUmsgwError data) {
        super(ID, data);
    }
}
