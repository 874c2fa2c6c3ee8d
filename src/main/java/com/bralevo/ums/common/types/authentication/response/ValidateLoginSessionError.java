package com.bralevo.ums.common.types.authentication.response;

/**
 * Class for handling authentication errors specific to validateLoginSession operation.
 *
 */
public class ValidateLoginSessionError extends OGPBaseUmsgwError {

    public ValidateLoginSessionError() {
    }

    /**
     * Passes the numeric code and description straight to the superclass.
     */
    public ValidateLoginSessionError(int error_code, String error_description) {
        super(error_code, error_description);
    }
}
