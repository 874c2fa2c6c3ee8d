package com.bralevo.middle.userservice

import com.bralevo.middle.model.config.LicenseeEnvironmentConfig

/**
 * How the user name the player typed is sent to the login services: without the blanks around it.
 */
class CredentialPolicy {
    /**
     * Whitespace is trimmed at both ends, while inner spaces and letter case are kept.
     */
    fun convertUsername(userName: String, licenseeEnvironmentConfig: LicenseeEnvironmentConfig): String = userName.trim()
}
