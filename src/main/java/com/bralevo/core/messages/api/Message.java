package com.bralevo.core.messages.api;

import java.io.Serializable;

/**
 * One message on the gateway connection: its type in "ID" and its number on the connection in
 * "umid". Both are instance fields, so they travel in the JSON.
 */
public abstract class Message implements Serializable {
    public Integer ID;
    /**
     * Null until the connection numbers the message; no constructor sets it.
     */
    public Integer umid;

    /**
     * Subclasses pass their MessagesEnum id here.
     */
    protected Message(Integer id) {
        ID = id;
    }

    @Override
    public String toString() {
        return "ID=" + ID + ", umid=" + umid;
    }
}
