package com.bralevo.ums.client.sso.proxy.api;

import com.bralevo.core.client.api.RequestClass;
import com.bralevo.ums.gateway.sso.messages.UMSGW_GetTemporaryAuthenticationTokenRequest;

/**
 * The UMS gateway's single-sign-on calls.
 */
public interface ISSOService {
    /**
     * The arguments follow the UMSGW_GetTemporaryAuthenticationTokenRequest constructor in order.
     * realMode is an int.
     */
    @RequestClass(UMSGW_GetTemporaryAuthenticationTokenRequest.class)
    void PASAPI_GetTemporaryAuthenticationToken(Long systemId, String serviceType, String sessionToken, String casinoName, String userName, int realMode);
}
