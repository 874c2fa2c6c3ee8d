package com.bralevo.middle.userservice.pas.messages;

import java.util.List;

/**
 * PAS reply to a location validation: what VelveTec must do next, or the errors to show.
 */
public class VelvetecResponseMessage extends PassResponseMessage {
    /**
     * Either part may be null, depending on what the reply holds.
     */
    private VelveTecData velveTecData;
    private UserErrors userErrors;

    public VelveTecData getVelveTecData() {
        return velveTecData;
    }

    public UserErrors getUserErrors() {
        return userErrors;
    }

    public static class VelveTecData {
        /**
         * A Long, so an absent value stays null instead of reading as 0.
         */
        private Long nextCheckIn;
        private String transactionId;
        private String license;

        public Long getNextCheckIn() {
            return nextCheckIn;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getLicense() {
            return license;
        }
    }

    public static class UserErrors {
        /**
         * The JSON nests the list under a second "userErrors" key inside the object of the same
         * name.
         */
        private List<UserError> userErrors;

        public List<UserError> getUserErrors() {
            return userErrors;
        }
    }

    public static class UserError {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
