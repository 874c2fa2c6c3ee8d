package com.velvetec

import android.content.Context
import android.content.pm.PackageInfo
import android.util.Base64
import com.google.android.gms.safetynet.SafetyNet
import com.velvetec.safetynet.AttestationClient
import com.velvetec.safetynet.AttestationFactory
import com.velvetec.safetynet.VerificationResult
import com.velvetec.servers.AttestationVerifyServer
import com.velvetec.VelveTecTests.app
import com.velvetec.VelveTecTests.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)

class AttestationTest {
    private val nonce = "nonce-0123456789abcdef".toByteArray()
    private val results = mutableListOf<VerificationResult>()

    /** Hands a JWS to the client as the attestation would. */
    private class Relay(context: Context) : AttestationClient(context) {
        fun receive(jws: String) = handleJws(jws)
    }

    @Before
    fun installPlayServices() {
        VelveTecTests.setUp()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; versionName = "23.0" })
    }

    @Test
    fun attestationWithANonceIsVerifiedByTheEndpoint() {
        AttestationVerifyServer().use { verify ->
            AttestationFactory.create(app)!!.startAttestation(verify.endpoint, "api-key", nonce) { results += it }
            waitUntil { results.isNotEmpty() }
        }
        val result = results.single()
        assertTrue(result.hasValidSignature())
        assertEquals(Base64.encodeToString(nonce, Base64.NO_WRAP), result.nonce)
        assertEquals(app.packageName, result.apkPackageName)
        assertEquals("", result.details)
    }

    @Test
    fun changedPayloadFailsTheSignatureCheck() {
        var jws: String? = null
        SafetyNet.getClient(app).attest(nonce, "api-key").addOnSuccessListener { jws = it.jwsResult }
        waitUntil { jws != null }
        val parts = jws!!.split(".")
        val payload = String(Base64.decode(parts[1], Base64.URL_SAFE)).replace("\"basicIntegrity\":true", "\"basicIntegrity\":false")
        val forged = "${parts[0]}.${Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)}.${parts[2]}"
        AttestationVerifyServer().use { verify ->
            Relay(app).apply { startAttestation(verify.endpoint, "api-key", nonce) { results += it } }.receive(forged)
            waitUntil { results.isNotEmpty() }
        }
        assertEquals("false", results.single().validSignature)
        assertEquals("false", results.single().basicIntegrity)
    }

    @Test
    fun shortNonceFailsBeforeAnyVerification() {
        AttestationFactory.create(app)!!.startAttestation("http://127.0.0.1:9/none?key=", "api-key", ByteArray(4)) { results += it }
        waitUntil { results.isNotEmpty() }
        assertTrue(results.single().details.startsWith("Attestation failed. Details: [DEVELOPER_ERROR"))
        assertFalse(results.single().hasValidSignature())
    }
}
