/*
 * Subclass of ValidationDataInfo that adds no state and only labels the parent's toString text.
 */
package com.bralevo.ums.common.types.authentication;

import com.bralevo.system.common.types.api.security.authentication.ValidationDataInfo;

public class FinishLoginInfo extends ValidationDataInfo {

    @Override
    public String toString() {
        return "FinishLoginInfo [" + super.toString() + "]";
    }
}
