package com.bralevo.core.client.api;

/**
 * Receives the gateway messages of one class; registered with the network manager.
 */
public interface IEventHandler<T> {
    /**
     * Called with each received message of the class the handler is registered for.
     */
    void onEvent(T message);
}
