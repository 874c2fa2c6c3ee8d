package com.bralevo.casino.client.authentication.proxy.api;

import com.bralevo.casino.gateway.authentication.messages.LoginWithTokenRequest;
import com.bralevo.casino.gateway.authentication.messages.LogoutRequest;
import com.bralevo.casino.gateway.authentication.messages.StatCollectRequest;
import com.bralevo.core.client.api.RequestClass;

/**
 * The casino gateway's authentication calls.
 */
public interface IAuthenticationService {
    /**
     * The arguments become a LoginWithTokenRequest in this order: user name first, then token.
     */
    @RequestClass(LoginWithTokenRequest.class)
    void loginToCasinoWithToken(String userName, String token);

    /**
     * The reason code goes into the LogoutRequest unchanged.
     */
    @RequestClass(LogoutRequest.class)
    void logout(int reason);

    /**
     * The parameters must keep the order of StatCollectRequest's constructor, which receives them
     * one by one.
     */
    @RequestClass(StatCollectRequest.class)
    void statCollect(String browser, int cpuCount, String cpuType, String flashVersion, String platform, int screenColors,
                     int totalRam, int freeRam, String javaVersion, String language, String userAgent, String timeZone,
                     int touch, String osVersion, String resolution, String clientVersion, String clientDate,
                     String connectionType, int dpi, String extra);
}
