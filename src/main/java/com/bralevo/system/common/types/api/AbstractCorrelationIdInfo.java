package com.bralevo.system.common.types.api;

import java.io.Serializable;

/**
 * A reply payload that carries the correlation id of the request it answers.
 */
public abstract class AbstractCorrelationIdInfo implements Serializable {
    /**
     * This field is part of the serialized form of every subclass.
     */
    private String correlationId;

    public AbstractCorrelationIdInfo() {
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    @Override
    public String toString() {
        // An unset id prints as "correlationId=null".
        return "correlationId=" + correlationId;
    }
}
