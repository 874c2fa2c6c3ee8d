package com.bralevo.casino.gateway.authentication.messages;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.messages.MessagesEnum;

/**
 * The player's answer to a server dialog (e.g. a bonus offer); no reply.
 */
public class AcceptDialogRequest extends RequestMessage {
    /**
     * The message type from MessagesEnum; it travels in the message's ID field.
     */
    public static final Integer ID = MessagesEnum.AcceptDialogRequest.getId();

    private String dialogID;
    private String userInput;

    /**
     * There is only a no-argument constructor, so the dialog id and the user's input are set
     * afterwards through the setters.
     */
    public AcceptDialogRequest() {
        super(ID);
    }

    public String getDialogID() {
        return dialogID;
    }

    public void setDialogID(String dialogID) {
        this.dialogID = dialogID;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }
}
