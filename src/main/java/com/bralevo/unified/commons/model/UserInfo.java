package com.bralevo.unified.commons.model;

/**
 * The signed-in user's state; the user service fills it.
 */
public class UserInfo {
    private final LoginCredentials loginCredentials = new LoginCredentials();

    public LoginCredentials getLoginCredentials() {
        return loginCredentials;
    }
}
