/*
 * Defines the fingerprint login contract, which covers whether fingerprint login is supported,
 * offered or enabled, how the user's answers to the offer are recorded, and how the login name and
 * encrypted password are stored and cleared. The query methods let callers decide whether to offer
 * fingerprint login, save credentials or log in with a fingerprint.
 */
package com.bralevo.middle.fingerprint

interface FingerprintLogin {
    fun onFingerprintNotNowAnswered()

    // Resets fingerprint login setup and clears saved credentials; with resetFingerprintDialogShown the setup dialog can be shown again.
    fun resetFingerprintSetUp(resetFingerprintDialogShown: Boolean = true)

    fun setFingerprintEnabled(isEnabled: Boolean)
    fun removeLoginCookies()
    fun setFingerprintAllowed(isAllowed: Boolean)
    fun setFingerprintToggleSettingAllowed(isAllowed: Boolean)
    fun isFingerprintToggleSettingAllowed(): Boolean
    fun isFingerprintSupported(): Boolean
    fun isFingerprintEnable(): Boolean
    fun shouldOfferFingerprint(): Boolean
    fun shouldLoginWithNativeFingerprint(): Boolean
    fun shouldLoginWithFingerprint(): Boolean
    fun shouldSaveCredentials(): Boolean
    fun resetFingerprintState()
    fun saveCredentials(login: String, password: String)
    fun clearCredentials()
    fun loginName(): String?
    fun encryptedPassword(): String?
}
