package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.authentication.response.GetPlayerLoginInfoInfo;

/**
 * Reply to a player login info request.
 */
public class UMSGW_GetPlayerLoginInfoResponse extends DataResponseMessage<GetPlayerLoginInfoInfo> {
    /**
     * The payload holds the user name and both the current and previous login times.
     */
    public static final Integer ID = MessagesEnum.UMSGW_GetPlayerLoginInfoResponse.getId();

    public UMSGW_GetPlayerLoginInfoResponse() {
        super(ID);
    }

    public UMSGW_GetPlayerLoginInfoResponse(GetPlayerLoginInfoInfo data) {
        super(ID, data);
    }
}
