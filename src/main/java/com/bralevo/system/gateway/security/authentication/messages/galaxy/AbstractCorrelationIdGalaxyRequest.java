package com.bralevo.system.gateway.security.authentication.messages.galaxy;

import com.bralevo.core.messages.api.RequestMessage;
import com.bralevo.system.common.types.galaxy.IGalaxyRequest;

import java.util.UUID;

/**
 * A gateway request with a correlation id, which the reply's payload echoes.
 */
public abstract class AbstractCorrelationIdGalaxyRequest extends RequestMessage implements IGalaxyRequest {
    /**
     * A fresh random UUID for each instance, so every request object gets its own id, even when
     * built with no arguments.
     */
    private String correlationId = UUID.randomUUID().toString();

    protected AbstractCorrelationIdGalaxyRequest(Integer id) {
        super(id);
    }

    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public String toString() {
        return "correlationId=" + correlationId + ", " + super.toString();
    }
}
