package com.bralevo.ums.gateway.authentication.messages;

import com.bralevo.system.common.types.messages.MessagesEnum;
import com.bralevo.system.gateway.security.authentication.messages.galaxy.AbstractCorrelationIdGalaxyRequest;

/**
 * Gateway request to register the device for the player's push messages.
 */
public class UMSGW_RegisterPushApplicationRequest extends AbstractCorrelationIdGalaxyRequest {
    public static final Integer ID = MessagesEnum.UMSGW_RegisterPushApplicationRequest.getId();

    /**
     * The field order matches IAuthenticationService.registerPushApplication. Values are stored
     * without any check, so null strings stay null.
     */
    private String application;
    private String deviceId;
    private String pushId;
    private String platform;
    /**
     * An int flag, not a boolean. The no-argument constructor leaves it at 0.
     */
    private int testMode;

    public UMSGW_RegisterPushApplicationRequest() {
        super(ID);
    }

    public UMSGW_RegisterPushApplicationRequest(String application, String deviceId, String pushId, String platform, int testMode) {
        super(ID);
        this.application = application;
        this.deviceId = deviceId;
        this.pushId = pushId;
        this.platform = platform;
        this.testMode = testMode;
    }

    public String getApplication() {
        return application;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPushId() {
        return pushId;
    }

    public String getPlatform() {
        return platform;
    }

    public int getTestMode() {
        return testMode;
    }
}
