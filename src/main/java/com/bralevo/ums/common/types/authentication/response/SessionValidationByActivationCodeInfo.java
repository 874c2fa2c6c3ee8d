/*
 * Subclass of ValidationDataInfo with no added state; it overrides only toString, to label the
 * parent's text.
 */
package com.bralevo.ums.common.types.authentication.response;

import com.bralevo.system.common.types.api.security.authentication.ValidationDataInfo;

public class SessionValidationByActivationCodeInfo extends ValidationDataInfo {

    @Override
    public String toString() {
        return "SessionValidationByActivationCodeInfo [" + super.toString() + "]" + "]";
    }
}
