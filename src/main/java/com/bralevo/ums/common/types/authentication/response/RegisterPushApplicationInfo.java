package com.bralevo.ums.common.types.authentication.response;

import com.bralevo.core.common.types.api.IData;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;

/**
 * The registration the gateway keeps for a device's push messages.
 */
public class RegisterPushApplicationInfo extends AbstractCorrelationIdInfo implements IData {
    /**
     * The gateway's id for this device's push registration. It is null when built with no
     * arguments.
     */
    private String registrationId;

    public RegisterPushApplicationInfo() {
    }

    public RegisterPushApplicationInfo(String registrationId) {
        this.registrationId = registrationId;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
