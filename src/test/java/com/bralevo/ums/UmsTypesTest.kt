package com.bralevo.ums

import com.bralevo.ums.common.types.authentication.response.LoginResponseInfo
import com.bralevo.ums.common.types.registration.PlayerInfoDataFieldsEnum
import com.bralevo.ums.gateway.authentication.messages.UMSGW_ForgotUsernameRequest
import com.bralevo.ums.gateway.registration.messages.UMSGW_UnsubscribeRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UmsTypesTest {
    @Test
    fun fieldNamesMapToIdsAndBack() {
        // The lookup is case-sensitive, so "Email" below gives null.
        assertEquals(19, PlayerInfoDataFieldsEnum.get("email"))
        assertEquals("taxResidenceCountry", PlayerInfoDataFieldsEnum.get(177))
        assertNull(PlayerInfoDataFieldsEnum.get("Email"))
        // An unknown id gives null rather than an exception.
        assertNull(PlayerInfoDataFieldsEnum.get(111))
    }

    @Test
    fun requestsPrintMaskedValues() {
        val forgot = UMSGW_ForgotUsernameRequest("1990-01-02", "ann@example.com", "casino1").toString()
        // The date of birth and the email are masked in toString; the casino name is not.
        assertFalse(forgot.contains("1990-01-02") || forgot.contains("ann@example.com"))
        assertTrue(forgot.contains("casinoName=casino1"))
        val unsubscribe = UMSGW_UnsubscribeRequest().apply { token = "abcdef123456" }.toString()
        assertFalse(unsubscribe.contains("abcdef123456"))
        // Only a prefix of the token is printed.
        assertTrue(unsubscribe.contains("abc"))
        val login = LoginResponseInfo().apply { sessionToken = "session-secret"; username = "ann" }.toString()
        // The session token never shows, but the username does.
        assertFalse(login.contains("session-secret"))
        assertTrue(login.contains("username=ann"))
    }
}
