package com.bralevo.middle.userservice.login;

import com.bralevo.middle.userservice.pas.messages.Actions;

import java.util.Arrays;
import java.util.List;

/**
 * The PAS login succeeded with messages the player must see before the login goes on.
 */
public class PasMessagesException extends Exception {
    private final List<Actions.PlayerActionShowMessage> messages;

    public PasMessagesException(Actions.PlayerActionShowMessage[] messages) {
        super("Login messages");
        // The list is a fixed-size view over the caller's array, so changes to either show in the
        // other; a null array throws NullPointerException.
        this.messages = Arrays.asList(messages);
    }

    public List<Actions.PlayerActionShowMessage> getMessages() {
        return messages;
    }
}
