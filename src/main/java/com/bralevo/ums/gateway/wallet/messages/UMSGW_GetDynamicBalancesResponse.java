package com.bralevo.ums.gateway.wallet.messages;

import com.bralevo.core.messages.api.DataResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.ums.common.types.wallet.response.DynamicBalancesInfo;

/**
 * Reply to a balances request.
 */
public class UMSGW_GetDynamicBalancesResponse extends DataResponseMessage<DynamicBalancesInfo> {
    /**
     * The payload maps each balance type to an amount in cents, with a single currency code for
     * all of them.
     */
    public static final Integer ID = MessagesEnum.UMSGW_GetDynamicBalancesResponse.getId();

    public UMSGW_GetDynamicBalancesResponse() {
        super(ID);
    }

    public UMSGW_GetDynamicBalancesResponse(DynamicBalancesInfo data) {
        super(ID, data);
    }
}
