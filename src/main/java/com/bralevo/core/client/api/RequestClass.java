package com.bralevo.core.client.api;

import com.bralevo.core.messages.api.RequestMessage;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the request a service-proxy method sends; the request has a constructor taking the
 * method's parameters in order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestClass {
    /**
     * Runtime retention lets the proxy read this while a call runs. The class needs a constructor
     * taking the method's parameters in order.
     */
    Class<? extends RequestMessage> value();
}
