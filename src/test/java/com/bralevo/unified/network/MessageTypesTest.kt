package com.bralevo.unified.network

import com.bralevo.core.messages.api.Message
import com.bralevo.ums.common.types.authentication.response.TermsAndCondsNotificationInfo
import com.bralevo.ums.gateway.authentication.messages.UMSGW_ForgotUsernameRequest
import com.bralevo.ums.gateway.authentication.messages.UMSGW_LoginResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MessageTypesTest {
    @Test
    fun aMessageRoundTripsThroughItsId() {
        // umid is set after construction; the round trip must still carry it.
        val sent = UMSGW_ForgotUsernameRequest("1990-01-02", "ann@example.com", "bralevo").apply { umid = 7 }
        val received = MessageTypes.fromJson(MessageTypes.toJson(sent)) as UMSGW_ForgotUsernameRequest
        // Comparing one list shows all four fields in a single failure message.
        assertEquals(listOf(UMSGW_ForgotUsernameRequest.ID, 7, "ann@example.com", sent.correlationId),
                listOf((received as Message).ID, received.umid, received.email, received.correlationId))
        // An ID with no known message type gives null.
        assertNull(MessageTypes.fromJson("""{"ID":1,"umid":1}"""))
    }

    @Test
    fun validationInfoIsReadAsTheClassItNames() {
        // "_type" names the class validationInfo is read as; here TermsAndCondsNotificationInfo.
        val json = """{"ID":${UMSGW_LoginResponse.ID},"umid":1,"data":{"validationInfo":
            {"_type":"TermsAndCondsNotificationInfo","tcVersionUrl":"u","termVersionReference":"tc-2"}}}"""
        val info = (MessageTypes.fromJson(json) as UMSGW_LoginResponse).data.validationInfo as TermsAndCondsNotificationInfo
        assertEquals("tc-2", info.termVersionReference)
    }
}
