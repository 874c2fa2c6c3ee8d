package com.bralevo.middle.userservice.pas.messages;

/**
 * The common part of every PAS reply: 0 in errorCode means success; actions carries the messages
 * the player must see.
 */
public class PassResponseMessage {
    /**
     * This is a primitive, so a reply without errorCode reads as 0, the same as success.
     */
    private int errorCode;
    private String errorMessage;
    private Actions actions;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Actions getActions() {
        return actions;
    }
}
