package com.bralevo.core.messages.api;

/**
 * A message the server sends: a reply or a notification.
 */
public abstract class ResponseMessage extends Message {
    /**
     * Each reply or notification passes its own MessagesEnum id.
     */
    protected ResponseMessage(Integer id) {
        super(id);
    }
}
