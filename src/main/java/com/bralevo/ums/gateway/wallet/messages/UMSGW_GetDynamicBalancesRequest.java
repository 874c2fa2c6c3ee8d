package com.bralevo.ums.gateway.wallet.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;
import java.util.List;

/**
 * Gateway request for the player's balances of the given types.
 */
public class UMSGW_GetDynamicBalancesRequest extends AbstractCorrelationIdGalaxyRequest {
    public static final Integer ID = MessagesEnum.UMSGW_GetDynamicBalancesRequest.getId();

    /**
     * Stored as passed, not copied, so changing the list afterwards changes the request. A null
     * list stays null.
     */
    private List<String> balanceTypes;

    public UMSGW_GetDynamicBalancesRequest() {
        super(ID);
    }

    public UMSGW_GetDynamicBalancesRequest(List<String> balanceTypes) {
        super(ID);
        this.balanceTypes = balanceTypes;
    }

    public List<String> getBalanceTypes() {
        return balanceTypes;
    }
}
