/*
 * Mutable bean holding what a login hands back: a session token with its expiry and maximum idle
 * period, the previous login time, validation data, username, player code, currency, a real-mode
 * flag and a remember-me token. Every field is a reference or boxed type, so each starts null, and
 * the setters store values without checks. The copy constructor builds a new instance from another
 * one. toString lists every field for logging, but passes both tokens through SecurityUtils
 * masking first.
 */
package com.bralevo.ums.common.types.authentication.response;

import com.bralevo.core.common.types.api.IData;
import com.bralevo.core.common.types.api.SecurityUtils;
import com.bralevo.system.common.types.api.AbstractCorrelationIdInfo;
import com.bralevo.system.common.types.api.security.authentication.ValidationDataInfo;

/**
 * Information related to login response.
 */
public class LoginResponseInfo extends AbstractCorrelationIdInfo implements IData {

    /**
     * toString shows this value only after SecurityUtils.getMaskedPartiallyValue has been applied.
     */
    private String sessionToken;
    private String sessionTokenExpirationTime;
    private Integer sessionTokenMaxIdlePeriod;
    private String previousLoginTime;
    /**
     * Held by reference, so the copy constructor gives the copy this same instance, and changes
     * made through either object show in both.
     */
    private ValidationDataInfo validationInfo;
    private String username;
    private Long playerCode;
    private String currencyCode;
    /**
     * Boxed Boolean, so null is a third state beside true and false, and unboxing it in a
     * condition throws NullPointerException.
     */
    private Boolean realMode;
    /**
     * Masked in toString the same way as sessionToken.
     */
    private String rememberMeToken;

    public LoginResponseInfo() {
        super();
    }

    /**
     * Copies six fields from rhs: session token, previous login time, validation info, username,
     * expiration time and idle period. playerCode, currencyCode, realMode and rememberMeToken keep
     * their null start values, and super() takes nothing from rhs.
     */
    public LoginResponseInfo(LoginResponseInfo rhs) {
        super();
        // A null rhs is accepted and leaves every field null, as the no-argument constructor does.
        if (rhs != null) {
            setSessionToken(rhs.getSessionToken()); 
            setPreviousLoginTime(rhs.getPreviousLoginTime());
            setValidationInfo(rhs.getValidationInfo());
            setUsername(rhs.getUsername());
            setSessionTokenExpirationTime(rhs.getSessionTokenExpirationTime());
            setSessionTokenMaxIdlePeriod(rhs.getSessionTokenMaxIdlePeriod());
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public ValidationDataInfo getValidationInfo() {
        return validationInfo;
    }

    public void setValidationInfo(ValidationDataInfo validationInfo) {
        this.validationInfo = validationInfo;
    }

    public String getPreviousLoginTime() {
        return previousLoginTime;
    }

    public void setPreviousLoginTime(String previousLoginTime) {
        this.previousLoginTime = previousLoginTime;
    }

    public String getSessionTokenExpirationTime() {
        return sessionTokenExpirationTime;
    }

    public void setSessionTokenExpirationTime(String sessionTokenExpirationTime) {
        this.sessionTokenExpirationTime = sessionTokenExpirationTime;
    }

    public Integer getSessionTokenMaxIdlePeriod() {
        return sessionTokenMaxIdlePeriod;
    }

    public void setSessionTokenMaxIdlePeriod(Integer sessionTokenMaxIdlePeriod) {
        this.sessionTokenMaxIdlePeriod = sessionTokenMaxIdlePeriod;
    }

    public Long getPlayerCode() {
        return playerCode;
    }

    public void setPlayerCode(Long playerCode) {
        this.playerCode = playerCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Boolean getRealMode() {
        return realMode;
    }

    public void setRealMode(Boolean realMode) {
        this.realMode = realMode;
    }

    public String getRememberMeToken() {
        return rememberMeToken;
    }

    public void setRememberMeToken(String rememberMeToken) {
        this.rememberMeToken = rememberMeToken;
    }

    @Override
    public String toString() {
        // validationInfo is rendered through its own toString, and the parent's toString output is
        // appended in a nested bracket at the end.
        return "LoginResponseInfo [sessionToken=" + SecurityUtils.getMaskedPartiallyValue(sessionToken) + ", sessionTokenExpirationTime=" + sessionTokenExpirationTime
                + ", sessionTokenMaxIdlePeriod=" + sessionTokenMaxIdlePeriod + ", previousLoginTime=" + previousLoginTime + ", validationInfo=" + validationInfo
                + ", username=" + username + ", playerCode=" + playerCode + ", currencyCode=" + currencyCode + ", realMode=" + realMode + ", rememberMeToken=" + SecurityUtils.getMaskedPartiallyValue(rememberMeToken)
                + ", [" + super.toString() + "]" + "]";
    }
}
