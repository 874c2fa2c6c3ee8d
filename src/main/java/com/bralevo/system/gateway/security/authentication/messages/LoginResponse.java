package com.bralevo.system.gateway.security.authentication.messages;

import com.bralevo.core.messages.api.ResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * The casino gateway's reply to a login: error code 0 when it succeeded.
 */
public class LoginResponse extends ResponseMessage {
    /**
     * The message id comes from MessagesEnum, so both ends agree on it through that enum alone.
     */
    public static final Integer ID = MessagesEnum.LoginResponse.getId();

    /**
     * Zero means success. The no-argument constructor leaves the code at zero and the message
     * null.
     */
    private int errorCode;
    private String errorMessage;

    public LoginResponse() {
        super(ID);
    }

    public LoginResponse(int errorCode, String errorMessage) {
        super(ID);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
