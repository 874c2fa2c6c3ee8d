package com.bralevo.core.messages.api;

/**
 * A message the client sends.
 */
public abstract class RequestMessage extends Message {
    /**
     * Each request passes its own MessagesEnum id.
     */
    protected RequestMessage(Integer id) {
        super(id);
    }
}
