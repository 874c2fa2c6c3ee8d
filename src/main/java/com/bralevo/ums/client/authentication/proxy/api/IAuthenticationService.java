package com.bralevo.ums.client.authentication.proxy.api;

import com.bralevo.core.client.api.RequestClass;
import com.bralevo.ums.gateway.authentication.messages.UMSGW_AcceptTermsAndConditionsRequest;
import com.bralevo.ums.gateway.authentication.messages.UMSGW_ForgotUsernameRequest;
import com.bralevo.ums.gateway.authentication.messages.UMSGW_GetPlayerLoginInfoRequest;
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LoginByExternalTokenRequest;
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LoginRequest;
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LoginWithTempTokenRequest;
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LogoutRequest;
import com.bralevo.ums.gateway.authentication.messages.UMSGW_RegisterPushApplicationRequest;
import com.bralevo.ums.gateway.wallet.messages.UMSGW_GetDynamicBalancesRequest;

import java.util.List;

/**
 * The UMS gateway's authentication calls; each sends its request, and the replies reach the
 * handlers registered for them.
 */
public interface IAuthenticationService {
    /**
     * Each method's arguments follow the constructor of its annotated request class. For example,
     * login(userName, password) lines up with UMSGW_LoginRequest(userName, password).
     */
    @RequestClass(UMSGW_LoginRequest.class)
    void login(String userName, String password);

    @RequestClass(UMSGW_LoginWithTempTokenRequest.class)
    void loginWithTempToken(String userName, String tempToken);

    @RequestClass(UMSGW_LoginByExternalTokenRequest.class)
    void loginByExternalToken(String userName, String externalToken);

    /**
     * Only meaningful after a login reply asked for terms. Its reply comes back as a login
     * response or a login error.
     */
    @RequestClass(UMSGW_AcceptTermsAndConditionsRequest.class)
    void acceptTermsAndConditions(String versionReference);

    /**
     * Takes no arguments, because it acts on the session of this connection.
     */
    @RequestClass(UMSGW_LogoutRequest.class)
    void logout();

    @RequestClass(UMSGW_GetPlayerLoginInfoRequest.class)
    void getPlayerLoginInfo();

    @RequestClass(UMSGW_ForgotUsernameRequest.class)
    void forgotUsername(String verificationBirthDate, String email, String casinoName);

    /**
     * testMode is an int, not a boolean, and goes into the request unchanged.
     */
    @RequestClass(UMSGW_RegisterPushApplicationRequest.class)
    void registerPushApplication(String application, String deviceId, String pushId, String platform, int testMode);

    @RequestClass(UMSGW_GetDynamicBalancesRequest.class)
    void getDynamicBalances(List<String> balanceTypes);
}
