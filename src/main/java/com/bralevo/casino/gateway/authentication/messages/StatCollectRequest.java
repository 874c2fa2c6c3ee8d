package com.bralevo.casino.gateway.authentication.messages;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Casino gateway request carrying device statistics; no reply.
 */
public class StatCollectRequest extends RequestMessage {
    /**
     * The message type from MessagesEnum; it travels in the message's ID field.
     */
    public static final Integer ID = MessagesEnum.StatCollectRequest.getId();

    private String browser;
    private int cpuCount;
    private String cpuType;
    private String flashVersion;
    private String platform;
    private int screenColors;
    private int totalRam;
    private int freeRam;
    private String javaVersion;
    private String language;
    private String userAgent;
    private String timeZone;
    private int touch;
    private String osVersion;
    private String resolution;
    private String clientVersion;
    private String clientDate;
    private String connectionType;
    private int dpi;
    private String extra;

    public StatCollectRequest() {
        super(ID);
    }

    /**
     * The order matches IAuthenticationService.statCollect, which passes its arguments straight
     * through. Many neighbouring parameters share a type, so a reordering on either side swaps
     * fields without any compile error.
     */
    public StatCollectRequest(String browser, int cpuCount, String cpuType, String flashVersion, String platform, int screenColors, int totalRam, int freeRam, String javaVersion, String language, String userAgent, String timeZone, int touch, String osVersion, String resolution, String clientVersion, String clientDate, String connectionType, int dpi, String extra) {
        super(ID);
        this.browser = browser;
        this.cpuCount = cpuCount;
        this.cpuType = cpuType;
        this.flashVersion = flashVersion;
        this.platform = platform;
        this.screenColors = screenColors;
        this.totalRam = totalRam;
        this.freeRam = freeRam;
        this.javaVersion = javaVersion;
        this.language = language;
        this.userAgent = userAgent;
        this.timeZone = timeZone;
        this.touch = touch;
        this.osVersion = osVersion;
        this.resolution = resolution;
        this.clientVersion = clientVersion;
        this.clientDate = clientDate;
        this.connectionType = connectionType;
        this.dpi = dpi;
        this.extra = extra;
    }
}
