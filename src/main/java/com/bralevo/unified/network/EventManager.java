package com.bralevo.unified.network;

import com.bralevo.core.client.api.IEventHandler;
import com.bralevo.unified.utils.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each inbound gateway message to the handlers registered for its class.
 */
public class EventManager {
    /**
     * Copy-on-write sets let dispatch iterate a snapshot, so a handler may add or remove handlers
     * while it runs.
     */
    private final Map<Class<?>, Set<IEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    <T> void addHandler(Class<T> messageClass, IEventHandler<T> handler) {
        // A set, so adding the same handler twice registers it once.
        handlers.computeIfAbsent(messageClass, c -> new CopyOnWriteArraySet<>()).add(handler);
    }

    <T> void removeHandler(Class<T> messageClass, IEventHandler<T> handler) {
        Set<IEventHandler<?>> set = handlers.get(messageClass);
        if (set != null) {
            set.remove(handler);
        }
    }

    void clearHandlers(Class<?> messageClass) {
        // Drops the whole set; a later addHandler starts a new one.
        handlers.remove(messageClass);
    }

    /**
     * Runs on the caller's thread. A handler that throws is logged and the others still run.
     */
    @SuppressWarnings("unchecked")
    public void dispatchEvent(Object message) {
        // Matched on the exact runtime class; handlers registered for a superclass or interface
        // are not called.
        Set<IEventHandler<?>> set = handlers.get(message.getClass());
        if (set == null) {
            return;
        }
        for (IEventHandler<?> handler : set) {
            try {
                ((IEventHandler<Object>) handler).onEvent(message);
            } catch (RuntimeException e) {
                Logger.e(e);
            }
        }
    }
}
