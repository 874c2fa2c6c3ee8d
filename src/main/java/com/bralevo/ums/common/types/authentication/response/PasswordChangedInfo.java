/*
 * Response type with no fields of its own; it keeps the inherited correlation id data and only
 * labels the parent's toString output.
 */
package com.bralevo.ums.common.types.authentication.response;

import com.bralevo.core.common.types.api.IInfo;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;

/**
 * Password changed response object.
 */
public class PasswordChangedInfo extends AbstractCorrelationIdInfo implements IInfo {

    @Override
    public String toString() {
        return "PasswordChangedInfo [" + ", [" + super.toString() + "]" + "]";
    }

}
