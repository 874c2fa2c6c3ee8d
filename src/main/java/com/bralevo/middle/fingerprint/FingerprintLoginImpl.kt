/*
 * Decides when fingerprint login is offered, enabled and used, and keeps that state in persistent
 * settings. It combines the feature config, device fingerprint support and two in-memory flags.
 * The usual flow is: shouldOfferFingerprint while no choice has been made, then
 * setFingerprintEnabled with the user's answer. After that, shouldSaveCredentials asks for
 * saveCredentials once, and shouldLoginWithFingerprint becomes true while the saved-credentials
 * flag stays set. Disabling, or resetting the setup, clears the credentials, so saving is
 * requested again later.
 */
package com.bralevo.middle.fingerprint

import com.bralevo.middle.cookie.Cookies
import com.bralevo.middle.data.Repository
import com.bralevo.middle.settings.Settings

class FingerprintLoginImpl(private val settings: Settings,
                           private val repository: Repository,
                           private val cookies: Cookies,
                           private val fingerprintManager: FingerprintManager) : FingerprintLogin {

    /**
     * In memory only and not persisted. It gates isFingerprintSupported, and resetFingerprintState
     * sets it back to true.
     */
    private var isFingerprintAllowed: Boolean = true

    // Indicates that the fingerprint toggle setting may be shown
    private var isFingerprintToggleSettingAllowed: Boolean = false

    override fun onFingerprintNotNowAnswered() {
        // Counts "not now" answers across sessions. For example, with a limit of 3, the third
        // answer makes the count 3 and disables fingerprint login.
        val notNowAnswersCount = 1 + settings.getCustomInt(FINGERPRINT_NOT_NOW_ANSWERS_COUNT)
        settings.setCustomInt(FINGERPRINT_NOT_NOW_ANSWERS_COUNT, notNowAnswersCount)
        val notNowAnswersLimit: Int = repository.featureConfig.getTouchIdNotShowAttemptsCount()
        // Disable fingerprint once the configured number of "not now" answers is reached (0 means no limit)
        if (notNowAnswersLimit != 0 && notNowAnswersCount >= notNowAnswersLimit) {
            // Disabling also stops further offers and clears the credentials and login cookies.
            setFingerprintEnabled(false)
        }
    }

    override fun resetFingerprintSetUp(resetFingerprintDialogShown: Boolean) {
        settings.needOfferFingerprintLogin = true
        // With the default true, the dialog-shown flag becomes false so the offer dialog can
        // appear again. Passing false marks it as shown even if it never was.
        settings.isFingerprintOfferDialogShown = !resetFingerprintDialogShown
        settings.isFingerprintEnabled = false
        clearCredentials()
    }

    override fun setFingerprintEnabled(isEnabled: Boolean) {
        // Any explicit choice ends offering, so shouldOfferFingerprint returns false afterwards,
        // whichever value is passed.
        settings.needOfferFingerprintLogin = false
        settings.isFingerprintEnabled = isEnabled
        if (!isEnabled) {
            clearCredentials()
            removeLoginCookies()
        }
    }

    override fun removeLoginCookies() {
        cookies.removeFingerprintLoginCookies()
    }

    override fun setFingerprintAllowed(isAllowed: Boolean) {
        isFingerprintAllowed = isAllowed
    }

    override fun setFingerprintToggleSettingAllowed(isAllowed: Boolean) {
        isFingerprintToggleSettingAllowed = isAllowed
    }

    override fun isFingerprintToggleSettingAllowed(): Boolean {
        // Allowed without web login, or with web login once the toggle is allowed and the offer dialog was shown
        return repository.featureConfig.isTouchIdEnabled() &&
                fingerprintManager.isFingerprintSupportedAndEnrolled() &&
                !repository.featureConfig.isWebLoginEnabled() ||
                repository.featureConfig.isTouchIdEnabled() &&
                fingerprintManager.isFingerprintSupportedAndEnrolled() &&
                isFingerprintToggleSettingAllowed &&
                settings.isFingerprintOfferDialogShown
    }

    override fun isFingerprintSupported(): Boolean {
        return repository.featureConfig.isTouchIdEnabled() && fingerprintManager.isFingerprintSupportedAndEnrolled() && isFingerprintAllowed
    }

    override fun isFingerprintEnable(): Boolean {
        return settings.isFingerprintEnabled
    }

    override fun shouldOfferFingerprint(): Boolean {
        // Offered only until a choice is made; needOfferFingerprintLogin is set again only by
        // resetFingerprintSetUp.
        return isFingerprintSupported() && !isFingerprintEnable() && settings.needOfferFingerprintLogin
    }

    override fun shouldLoginWithNativeFingerprint(): Boolean {
        return shouldLoginWithFingerprint() && !repository.featureConfig.isWebLoginEnabled()
    }

    override fun shouldLoginWithFingerprint(): Boolean {
        // Also requires the flag written by saveCredentials, and a sensor that is not blocked.
        return isFingerprintSupported() && isFingerprintEnable() && credentialsWasSaved() && !fingerprintManager.isFingerprintBlocked()
    }

    override fun shouldSaveCredentials(): Boolean {
        // True after enabling but before any save. It turns false once saveCredentials sets the
        // flag, and true again after clearCredentials.
        return isFingerprintSupported() && isFingerprintEnable() && !credentialsWasSaved()
    }

    /**
     * Restores only the in-memory flags; the persistent settings are left unchanged.
     */
    override fun resetFingerprintState() {
        isFingerprintAllowed = true
        isFingerprintToggleSettingAllowed = false
    }

    override fun saveCredentials(login: String, password: String) {
        settings.login = login
        // The password is kept only in the form returned by fingerprintManager.encrypt, which is
        // what encryptedPassword returns.
        settings.encryptedPassword = fingerprintManager.encrypt(password)
        settings.setCustomValue(CREDENTIALS_SAVED_BY_FINGERPRINT, true)
    }

    override fun clearCredentials() {
        // Setting the flag to false makes credentialsWasSaved false, so shouldLoginWithFingerprint
        // returns false until credentials are saved again.
        settings.removeValue("encryptedPassword")
        settings.removeValue("login")
        settings.setCustomValue(CREDENTIALS_SAVED_BY_FINGERPRINT, false)
    }

    override fun loginName(): String? {
        return settings.login
    }

    override fun encryptedPassword(): String? {
        return settings.encryptedPassword
    }

    private fun credentialsWasSaved(): Boolean {
        // Returns false when the key was never written.
        return settings.getCustomBool(CREDENTIALS_SAVED_BY_FINGERPRINT, false)
    }

    private companion object {
        const val FINGERPRINT_NOT_NOW_ANSWERS_COUNT = "fingerprintNotNowAnswersCount"
        const val CREDENTIALS_SAVED_BY_FINGERPRINT = "credentialsSavedByFingerprint"
    }
}
