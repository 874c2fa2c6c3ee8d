package com.bralevo.unified.commons.model;

/**
 * The signed-in user's state; the user service fills it.
 */
public class UserInfo {
    /**
     * Final and created here, so getLoginCredentials and getBalanceInfo never return null; callers
     * change them in place.
     */
    private final LoginCredentials loginCredentials = new LoginCredentials();
    private final BalanceInfo balanceInfo = new BalanceInfo();
    /**
     * Volatile, so a login state set on one thread is seen at once on another; the other fields
     * have no such guarantee.
     */
    private volatile boolean loggedIn;
    private String userId;
    private String tcVersionReference;
    private String advertiser;

    public LoginCredentials getLoginCredentials() {
        return loginCredentials;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn() {
        loggedIn = true;
    }

    public void setLoggedOut() {
        loggedIn = false;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public BalanceInfo getBalanceInfo() {
        return balanceInfo;
    }

    /** The terms version the last login asked the player to accept. */
    public String getTcVersionReference() {
        return tcVersionReference;
    }

    public void setTcVersionReference(String tcVersionReference) {
        this.tcVersionReference = tcVersionReference;
    }

    /** The promotion code the player signed up with. */
    public String getAdvertiser() {
        return advertiser;
    }

    public void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    /** The currency of the player's balance. */
    public static class BalanceInfo {
        /**
         * Empty rather than null until a currency is set.
         */
        private String currencyId = "";

        public String getCurrencyId() {
            return currencyId;
        }

        public void setCurrencyId(String currencyId) {
            this.currencyId = currencyId;
        }
    }
}
