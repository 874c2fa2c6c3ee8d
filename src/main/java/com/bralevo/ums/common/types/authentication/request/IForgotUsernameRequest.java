package com.bralevo.ums.common.types.authentication.request;

import com.bralevo.system.common.types.galaxy.IGalaxyRequest;

/**
 * The fields of a forgot-username request. The birth date travels as a string.
 */
public interface IForgotUsernameRequest extends IGalaxyRequest {
    String getVerificationBirthDate();

    String getEmail();

    String getCasinoName();
}
