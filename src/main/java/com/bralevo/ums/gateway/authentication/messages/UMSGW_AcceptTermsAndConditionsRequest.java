package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request accepting the terms version a login reply asked for; it finishes that login.
 */
public class UMSGW_AcceptTermsAndConditionsRequest extends AbstractCorrelationIdGalaxyRequest {
    public static final Integer ID = MessagesEnum.UMSGW_AcceptTermsAndConditionsRequest.getId();

    /**
     * This must be the terms version the login reply asked for. The reply comes as a login
     * response or a login error.
     */
    private String versionReference;

    public UMSGW_AcceptTermsAndConditionsRequest() {
        super(ID);
    }

    public UMSGW_AcceptTermsAndConditionsRequest(String versionReference) {
        super(ID);
        this.versionReference = versionReference;
    }

    public String getVersionReference() {
        return versionReference;
    }
}
