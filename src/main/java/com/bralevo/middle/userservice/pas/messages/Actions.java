package com.bralevo.middle.userservice.pas.messages;

/**
 * The player actions a PAS reply asks for; here the messages to show.
 */
public class Actions {
    /**
     * This is null when the reply has no actions to show.
     */
    private PlayerActionShowMessage[] messages;

    public PlayerActionShowMessage[] getMessages() {
        return messages;
    }

    /**
     * Gson fills these fields from the reply; there are no setters.
     */
    public static class PlayerActionShowMessage {
        private String templateId;
        private String message;

        public String getTemplateId() {
            return templateId;
        }

        public String getMessage() {
            return message;
        }
    }
}
