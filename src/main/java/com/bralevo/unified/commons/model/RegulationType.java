package com.bralevo.unified.commons.model;

/**
 * The regulation a brand runs under: the date-time and clock formats its texts use, and what the
 * games show for it.
 */
public enum RegulationType {
    /**
     * The arguments run in the constructor's order: date-time format, clock format, logo, label,
     * logged-in game session timer, in-game logged-in user session timer. A new flag needs an
     * argument on every constant.
     */
    DEFAULT("dd/MM/yyyy HH:mm", "HH:mm:ss", false, false, false, false),
    /**
     * DK writes dates with dashes and seconds, and turns on the logo and both session timers, but
     * not the label.
     */
    DK("dd-MM-yyyy HH:mm:ss", "HH:mm:ss", true, false, true, true);

    private final String dateTimeFormat;
    private final String timeFormat;
    private final boolean regulationLogoEnabled;
    private final boolean regulationLabelEnabled;
    private final boolean loggedInGameSessionTimerEnabled;
    private final boolean inGameLoggedInUserSessionTimerEnabled;

    RegulationType(String dateTimeFormat, String timeFormat, boolean regulationLogoEnabled, boolean regulationLabelEnabled,
                   boolean loggedInGameSessionTimerEnabled, boolean inGameLoggedInUserSessionTimerEnabled) {
        this.dateTimeFormat = dateTimeFormat;
        this.timeFormat = timeFormat;
        this.regulationLogoEnabled = regulationLogoEnabled;
        this.regulationLabelEnabled = regulationLabelEnabled;
        this.loggedInGameSessionTimerEnabled = loggedInGameSessionTimerEnabled;
        this.inGameLoggedInUserSessionTimerEnabled = inGameLoggedInUserSessionTimerEnabled;
    }

    public String getDateTimeFormat() { return dateTimeFormat; }
    public String getTimeFormat() { return timeFormat; }
    public boolean isRegulationLogoEnabled() { return regulationLogoEnabled; }
    public boolean isRegulationLabelEnabled() { return regulationLabelEnabled; }
    public boolean isLoggedInGameSessionTimerEnabled() { return loggedInGameSessionTimerEnabled; }
    public boolean isInGameLoggedInUserSessionTimerEnabled() { return inGameLoggedInUserSessionTimerEnabled; }
}
