package com.velvetec

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.velvetec.client.Error
import com.velvetec.client.ErrorReason
import com.velvetec.network.GeoEngineClient
import com.velvetec.servers.GeoEngineServer
import com.velvetec.VelveTecTests.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

@RunWith(RobolectricTestRunner::class)

class PinnedEngineTest {
    @get:Rule val folder = TemporaryFolder()
    private val got = mutableListOf<Message>()
    private val handler = Handler(Looper.getMainLooper()) { got += Message.obtain(it); true }
    /**
     * Saved before the test swaps in its own verifier, and restored after every test so the others
     * get the JVM default.
     */
    private val jvmVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private fun keyStore(name: String): KeyStore {
        val file = File(folder.root, "$name.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // The keytool beside the running JVM is used. waitFor makes sure the file exists before it
        // is loaded. The SAN entry is what the verifier below matches.
        ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
            "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", "secret", "-keypass", "secret").start().waitFor()
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "secret".toCharArray()) } }
    }

    /**
     * Each generated store holds one alias, so the first one is the certificate.
     */
    private fun KeyStore.certificate() = getCertificate(aliases().nextElement()) as X509Certificate

    @After
    fun restoreVerifier() = HttpsURLConnection.setDefaultHostnameVerifier(jvmVerifier)

    @Test
    fun onlyAServerWithAPinnedCertificateIsAnswered() {
        VelveTecTests.setUp()
        // Android's default verifier matches the host against the certificate's names; the JVM's refuses all.
        HttpsURLConnection.setDefaultHostnameVerifier(HostnameVerifier { host, session ->
            (session.peerCertificates[0] as X509Certificate).subjectAlternativeNames.any { it[1] == host } })
        val engineKeys = keyStore("engine")
        val ssl = SSLContext.getInstance("TLS").apply {
            // Only key managers are given, because the server needs its own key, not trust
            // settings.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(engineKeys, "secret".toCharArray()) }.keyManagers, null, null)
        }
        GeoEngineServer(ssl).use { engine ->
            val client = GeoEngineClient(handler, null).apply { setServerUrl(engine.url) }
            // Pinning the engine's own certificate lets the handshake succeed and the normal reply
            // come through.
            client.setTrustedCertificates(listOf(engineKeys.certificate()))
            client.sendRequest("<geo_req license=\"L-1\"/>", true)
            waitUntil { got.size == 1 }
            assertEquals("607", (got[0].obj as Map<*, *>)["error_code"])

            // A fresh self-signed certificate with the same subject but another key must be
            // refused with INVALID_CERT.
            client.setTrustedCertificates(listOf(keyStore("other").certificate()))
            client.sendRequest("<geo_req license=\"L-1\"/>", true)
            waitUntil { got.size == 2 }
            assertEquals(listOf(Error.SERVER_COMMUNICATION.code, ErrorReason.INVALID_CERT.code), listOf(got[1].arg1, got[1].arg2))
        }
    }
}
