package com.bralevo.system.gateway.security.authentication.messages;

import com.bralevo.core.messages.api.ResponseMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * Sent by the casino gateway when it ends the session itself.
 */
public class LogoutNotification extends ResponseMessage {
    /**
     * Carries no fields. The message id alone tells the client that the session ended.
     */
    public static final Integer ID = MessagesEnum.LogoutNotification.getId();

    public LogoutNotification() {
        super(ID);
    }
}
