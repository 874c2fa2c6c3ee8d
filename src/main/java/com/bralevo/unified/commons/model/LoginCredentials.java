package com.bralevo.unified.commons.model;

/**
 * The player's login: the typed name and password, and the tokens the servers gave.
 */
public class LoginCredentials {
    private String loginName = "";
    private String password = "";
    private String umsToken = "";
    private String umsAuthToken = "";
    private String loginTime;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The UMS session token. */
    public String getUmsToken() {
        return umsToken;
    }

    public void setUmsToken(String umsToken) {
        this.umsToken = umsToken;
    }

    /** The temporary token that logs the player in to the casino and to UMS. */
    public String getUmsAuthToken() {
        return umsAuthToken;
    }

    public void setUmsAuthToken(String umsAuthToken) {
        this.umsAuthToken = umsAuthToken;
    }

    /** The login time, "yyyy-MM-dd HH:mm:ss". */
    public String getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(String loginTime) {
        this.loginTime = loginTime;
    }
}
