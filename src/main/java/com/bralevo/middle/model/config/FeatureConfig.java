package com.bralevo.middle.model.config;

/**
 * The brand's feature switches, read by Gson from the "feature" block; each key is the field's name.
 */
public class FeatureConfig {
    /**
     * A key missing from the block leaves its field false, 0 or null, so every switch is off by
     * default.
     */
    private boolean offlineModeEnabled;
    private String openTheBoxBackUrl;
    private boolean touchIdEnabled;
    private int touchIdNotShowAttemptsCount;
    private boolean webLoginEnabled;
    private boolean showClockOnExternalPageFromGame;
    private boolean loginViaFbEnabled;
    private boolean jsInterfaceEnabled;
    private boolean ignoreSslErrors;
    private boolean kriseEnabled;
    private boolean webviewFileChooserEnabled;
    private boolean stickyLoginPanel;
    private boolean demoModeEnabled;
    private boolean autoLoginEnabled;
    private boolean shareEnabled;
    private boolean nativeCashierSubmenuEnabled;

    public boolean isOfflineModeEnabled() { return offlineModeEnabled; }
    /**
     * Null when the block names no URL.
     */
    public String getOpenTheBoxBackUrl() { return openTheBoxBackUrl; }
    public boolean isTouchIdEnabled() { return touchIdEnabled; }
    /**
     * 0 when the key is missing.
     */
    public int getTouchIdNotShowAttemptsCount() { return touchIdNotShowAttemptsCount; }
    public boolean isWebLoginEnabled() { return webLoginEnabled; }
    /**
     * Read from the key "showClockOnExternalPageFromGame". Only the getter's name differs.
     */
    public boolean shouldShowClockOnExternalPageFromGame() { return showClockOnExternalPageFromGame; }
    public boolean isLoginViaFbEnabled() { return loginViaFbEnabled; }
    public boolean isJsInterfaceEnabled() { return jsInterfaceEnabled; }
    public boolean isIgnoreSslErrors() { return ignoreSslErrors; }
    public boolean isKriseEnabled() { return kriseEnabled; }
    public boolean isWebviewFileChooserEnabled() { return webviewFileChooserEnabled; }
    public boolean isStickyLoginPanel() { return stickyLoginPanel; }
    public boolean isDemoModeEnabled() { return demoModeEnabled; }
    public boolean isAutoLoginEnabled() { return autoLoginEnabled; }
    public boolean isShareEnabled() { return shareEnabled; }
    public boolean isNativeCashierSubmenuEnabled() { return nativeCashierSubmenuEnabled; }
}
