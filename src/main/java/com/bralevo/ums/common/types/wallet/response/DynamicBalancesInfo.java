package com.bralevo.ums.common.types.wallet.response;

import com.bralevo.core.common.types.api.IData;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;

import java.util.Map;

/**
 * The player's balances in cents, by balance type.
 */
public class DynamicBalancesInfo extends AbstractCorrelationIdInfo implements IData {
    /**
     * Amounts are in cents, keyed by balance type. For example, 1250 means 12.50 in currencyCode.
     * The map is stored as passed, not copied.
     */
    private Map<String, Long> balances;
    private String currencyCode;

    public DynamicBalancesInfo() {
    }

    public DynamicBalancesInfo(Map<String, Long> balances, String currencyCode) {
        this.balances = balances;
        this.currencyCode = currencyCode;
    }

    public Map<String, Long> getBalances() {
        return balances;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
