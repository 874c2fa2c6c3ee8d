package com.bralevo.unified.commons.model;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The player's login: the typed name and password, and the tokens the servers gave.
 */
public class LoginCredentials {
    /**
     * Most strings start as "", so their getters never give null before a setter. loginTime and
     * currencyId start and reset as null.
     */
    private String loginName = "";
    private String password = "";
    private String umsToken = "";
    private String umsAuthToken = "";
    private String loginTime;
    private String passToken = "";
    private String externalToken = "";
    private String currencyId;
    private final Map<String, String> customTokens = new HashMap<>();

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

    /** The user name the sessions run under: the login name; "" when logged out. */
    public String getUserName() {
        // Reads the same field as getLoginName.
        return loginName;
    }

    /** The token that opens the casino session: the temporary UMS token. */
    public String getSessionToken() {
        // Reads the same field as getUmsAuthToken.
        return umsAuthToken;
    }

    public String getPassToken() {
        return passToken;
    }

    public void setPassToken(String passToken) {
        this.passToken = passToken;
    }

    /** The token an outside sign-in (Facebook, a partner site) gave for this player. */
    public String getExternalToken() {
        return externalToken;
    }

    public void setExternalToken(String externalToken) {
        this.externalToken = externalToken;
    }

    public String getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(String currencyId) {
        this.currencyId = currencyId;
    }

    /** Tokens a partner page handed over with the login (e.g. "ukey"), by name. */
    public void addCustomTokens(Map<String, String> tokens) {
        // Entries with a null key are skipped, null values are kept, and a name already present is
        // overwritten.
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getKey() != null) {
                customTokens.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Null for a name never added.
     */
    public String getCustomToken(String name) {
        return customTokens.get(name);
    }

    /** The SHA-256 of the lower-case user name, in hex, so pages can tell the player apart unnamed. */
    public String getUserHashId() {
        try {
            // Names that differ only in case give the same hash.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(loginName.toLowerCase().getBytes(StandardCharsets.UTF_8));
            // %064x pads to 64 hex digits, because BigInteger drops leading zero bytes. Signum 1
            // keeps the number positive.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the login and every token. */
    public void reset() {
        // Back to the starting values: "" for the strings, null for loginTime and currencyId.
        loginName = "";
        password = "";
        umsToken = "";
        umsAuthToken = "";
        loginTime = null;
        passToken = "";
        externalToken = "";
        currencyId = null;
        customTokens.clear();
    }
}
