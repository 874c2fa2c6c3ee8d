package com.bralevo.casino.common.types.messages;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's waiting messages, by where the lobby shows them.
 */
public class WaitingMessagesData {
    /**
     * A new instance holds empty lists rather than null.
     */
    public List<WaitingMessageInfo> waitingAlerts = new ArrayList<>();
    public List<WaitingMessageInfo> waitingDialogMessages = new ArrayList<>();
    public List<WaitingMessageInfo> waitingDialogs = new ArrayList<>();
    public List<WaitingMessageInfo> waitingLogins = new ArrayList<>();
    /**
     * Toasters carry only dialog JSON, with no separate id, type or text.
     */
    public List<ToasterInfo> waitingToasterMessages = new ArrayList<>();

    /**
     * One message: its id, its dialog type (e.g. "bonusConfirmation") and its text.
     */
    public static class WaitingMessageInfo {
        public String id;
        public String type;
        public String message;

        public WaitingMessageInfo() {
        }

        public WaitingMessageInfo(String id, String type, String message) {
            this.id = id;
            this.type = type;
            this.message = message;
        }
    }

    /**
     * One toaster, as the dialog JSON the lobby shows.
     */
    public static class ToasterInfo {
        public String toasterInfoJson;

        public ToasterInfo() {
        }

        public ToasterInfo(String toasterInfoJson) {
            this.toasterInfoJson = toasterInfoJson;
        }
    }
}
