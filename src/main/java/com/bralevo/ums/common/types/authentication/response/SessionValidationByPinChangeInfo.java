/*
 * Validation data with one added boxed pinPolicy number, which stays null until set and is printed
 * ahead of the parent's toString text.
 */
package com.bralevo.ums.common.types.authentication.response;

import com.bralevo.system.common.types.api.security.authentication.ValidationDataInfo;

public class SessionValidationByPinChangeInfo extends ValidationDataInfo {

    private Integer pinPolicy;

    public Integer getPinPolicy() {
        return pinPolicy;
    }

    public void setPinPolicy(Integer pinPolicy) {
        this.pinPolicy = pinPolicy;
    }

    @Override
    public String toString() {
        return "SessionValidationByPinChangeInfo [pinPolicy=" + pinPolicy + ", [" + super.toString() + "]" + "]";
    }
}
