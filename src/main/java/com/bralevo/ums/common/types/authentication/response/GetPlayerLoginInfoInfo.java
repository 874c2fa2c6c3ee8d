package com.bralevo.ums.common.types.authentication.response;

import com.bralevo.core.common.types.api.IData;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;

/**
 * The logged-in player's login times, as "yyyy-MM-dd HH:mm:ss".
 */
public class GetPlayerLoginInfoInfo extends AbstractCorrelationIdInfo implements IData {
    /**
     * The no-argument constructor leaves all three fields null.
     */
    private String username;
    private String loginTime;
    /**
     * Both times are kept as the formatted strings the class comment names. Nothing here parses or
     * checks them.
     */
    private String previousLoginTime;

    public GetPlayerLoginInfoInfo() {
    }

    public GetPlayerLoginInfoInfo(String username, String loginTime, String previousLoginTime) {
        this.username = username;
        this.loginTime = loginTime;
        this.previousLoginTime = previousLoginTime;
    }

    public String getUsername() {
        return username;
    }

    public String getLoginTime() {
        return loginTime;
    }

    public String getPreviousLoginTime() {
        return previousLoginTime;
    }
}
