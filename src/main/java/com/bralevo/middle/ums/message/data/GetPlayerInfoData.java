package com.bralevo.middle.ums.message.data;

/**
 * The logged-in player's details; the gateway sends each field under its name. The signup date is
 * "yyyy-MM-dd HH:mm:ss.SSS".
 */
public class GetPlayerInfoData {
    /**
     * Every field but internalPlayer is text, so flags such as frozen, suspended or wantMail are
     * strings. A field the reply does not set stays null.
     */
    private String advertiser;
    private String bannerId;
    private String clientType;
    private String currency;
    private String frozen;
    private String language;
    private String markEmailVerified;
    private String noBonus;
    private String sex;
    /**
     * This is kept as text, not a date. Any parser must expect the milliseconds part.
     */
    private String signupDate;
    private String suspended;
    private String tcVersion;
    private String vipLevel;
    private String wantMail;
    /**
     * custom01 to custom08 are kept as they arrive; nothing here gives them a meaning.
     */
    private String custom01;
    private String custom02;
    private String custom03;
    private String custom04;
    private String custom05;
    private String custom06;
    private String custom07;
    private String custom08;
    /**
     * This is a primitive, so a reply without it reads as false, never null.
     */
    private boolean internalPlayer;

    public String getAdvertiser() {
        return advertiser;
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getClientType() {
        return clientType;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFrozen() {
        return frozen;
    }

    public String getLanguage() {
        return language;
    }

    public String getMarkEmailVerified() {
        return markEmailVerified;
    }

    public String getNoBonus() {
        return noBonus;
    }

    public String getSex() {
        return sex;
    }

    public String getSignupDate() {
        return signupDate;
    }

    public String getSuspended() {
        return suspended;
    }

    public String getTcVersion() {
        return tcVersion;
    }

    public String getVipLevel() {
        return vipLevel;
    }

    public String getWantMail() {
        return wantMail;
    }

    public String getCustom01() {
        return custom01;
    }

    public String getCustom02() {
        return custom02;
    }

    public String getCustom03() {
        return custom03;
    }

    public String getCustom04() {
        return custom04;
    }

    public String getCustom05() {
        return custom05;
    }

    public String getCustom06() {
        return custom06;
    }

    public String getCustom07() {
        return custom07;
    }

    public String getCustom08() {
        return custom08;
    }

    public boolean isInternalPlayer() {
        return internalPlayer;
    }
}
