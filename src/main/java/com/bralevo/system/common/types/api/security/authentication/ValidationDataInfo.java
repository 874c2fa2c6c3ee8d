package com.bralevo.system.common.types.api.security.authentication;

import java.io.Serializable;

/**
 * What a login reply asks the player to validate before the login is finished.
 */
public class ValidationDataInfo implements Serializable {
    /**
     * It has no fields, so its serialized form is the type alone.
     */
    public ValidationDataInfo() {
    }
}
