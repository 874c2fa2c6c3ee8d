package com.bralevo.middle.ums.message;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.middle.ums.message.data.GetPlayerInfoData;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Reply to a player info request.
 */
public class GetPlayerInfoResponse extends DataResponseMessage<GetPlayerInfoData> {
    /**
     * Both constructors use this id. The no-argument one carries no data.
     */
    public static final Integer ID = MessagesEnum.UMSGW_GetPlayerInfoResponse.getId();

    public GetPlayerInfoResponse() {
        super(ID);
    }

    public GetPlayerInfoResponse(GetPlayerInfoData data) {
        super(ID, data);
    }
}
