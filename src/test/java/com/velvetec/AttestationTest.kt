package com.velvetec

import android.content.pm.PackageInfo
import android.util.Base64
import com.velvetec.safetynet.AttestationFactory
import com.velvetec.safetynet.VerificationResult
import com.velvetec.servers.AttestationVerifyServer
import com.velvetec.VelveTecTests.app
import com.velvetec.VelveTecTests.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)

class AttestationTest {
    private val nonce = "nonce-0123456789abcdef".toByteArray()
    private val results = mutableListOf<VerificationResult>()

    @Before
    fun installPlayServices() {
        VelveTecTests.setUp()
        // AttestationFactory.create is expected to find the Play Services package installed, and
        // the shadow package manager starts with none, hence the !! below.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; versionName = "23.0" })
    }

    @Test
    fun attestationWithANonceIsVerifiedByTheEndpoint() {
        AttestationVerifyServer().use { verify ->
            AttestationFactory.create(app)!!.startAttestation(verify.endpoint, "api-key", nonce) { results += it }
            // The result arrives asynchronously. The wait stays inside use so the server is still
            // up when the reply comes.
            waitUntil { results.isNotEmpty() }
        }
        val result = results.single()
        assertTrue(result.hasValidSignature())
        // The endpoint must echo the nonce as Base64 without line breaks.
        assertEquals(Base64.encodeToString(nonce, Base64.NO_WRAP), result.nonce)
        assertEquals(app.packageName, result.apkPackageName)
        assertEquals("", result.details)
    }
}
