package com.bralevo.ums.common.types.authentication.notification.pojo;

/**
 * An action the gateway asks the client to take.
 */
public class ActionDataWrapper implements java.io.Serializable {
}
