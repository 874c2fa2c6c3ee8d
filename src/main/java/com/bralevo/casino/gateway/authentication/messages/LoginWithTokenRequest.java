package com.bralevo.casino.gateway.authentication.messages;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Casino gateway request to log in with a temporary token from the UMS gateway.
 */
public class LoginWithTokenRequest extends RequestMessage {
    public static final Integer ID = MessagesEnum.LoginWithTokenRequest.getId();

    private String userName;
    private String token;

    public LoginWithTokenRequest() {
        super(ID);
    }

    /**
     * The parameter order matches loginToCasinoWithToken, which builds this request from its
     * arguments.
     */
    public LoginWithTokenRequest(String userName, String token) {
        super(ID);
        this.userName = userName;
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }
}
