package com.bralevo.ums.common.types.authentication.response;

import com.bralevo.core.common.types.api.IInfo;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;

/**
 * The payload of a gateway error reply: a code and its description.
 */
public class OGPBaseUmsgwError extends AbstractCorrelationIdInfo implements IInfo {
    /**
     * The shared payload of the gateway error replies. The no-argument constructor leaves the code
     * at 0 and the description null.
     */
    private int errorCode;
    private String errorDescription;

    public OGPBaseUmsgwError() {
    }

    public OGPBaseUmsgwError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        // Prints the runtime subclass name, followed by the superclass's correlation text.
        return getClass().getSimpleName() + " [errorCode=" + errorCode + ", errorDescription=" + errorDescription + ", " + super.toString() + "]";
    }
}
