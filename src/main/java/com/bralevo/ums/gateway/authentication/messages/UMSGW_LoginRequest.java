package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request to log in with a username and password.
 */
public class UMSGW_LoginRequest extends AbstractCorrelationIdGalaxyRequest {
    public static final Integer ID = MessagesEnum.UMSGW_LoginRequest.getId();

    private String userName;
    /**
     * The order matches IAuthenticationService.login(userName, password). The no-argument
     * constructor leaves both fields null.
     */
    private String password;

    public UMSGW_LoginRequest() {
        super(ID);
    }

    public UMSGW_LoginRequest(String userName, String password) {
        super(ID);
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
