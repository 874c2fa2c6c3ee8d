package com.bralevo.ums.common.types.authentication;

/**
 * A page command that failed while a dialog button was handled.
 */
public class ActionFailureData implements java.io.Serializable {
}
