package com.bralevo.middle.fingerprint

import android.content.Context
import android.util.Base64
import com.bralevo.middle.settings.Settings
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The device's fingerprint sensor as the fingerprint login sees it, and the encryption of the
 * password it keeps. The key is the app's own AES key, kept in its private preferences.
 */
class FingerprintManager(private val context: Context, private val settings: Settings) {

    @Suppress("DEPRECATION")
    fun isFingerprintSupportedAndEnrolled(): Boolean {
        // getSystemService gives null where the service does not exist, hence the safe cast.
        val manager = context.getSystemService(Context.FINGERPRINT_SERVICE) as? android.hardware.fingerprint.FingerprintManager
        return manager != null && manager.isHardwareDetected && manager.hasEnrolledFingerprints()
    }

    /** The sensor is locked out until the stored expiration time after too many failed reads. */
    fun isFingerprintBlocked(): Boolean = System.currentTimeMillis() < settings.fingerprintDisabledExpirationTimeInMillis

    /** Base64 of the GCM nonce followed by the cipher text. */
    fun encrypt(password: String): String {
        // A fresh random 12-byte nonce on every call, since GCM must not reuse a nonce under the
        // same key. It is stored in front of the cipher text. For example, a 5-byte password gives
        // 12 + 5 + 16 (the 128-bit tag) = 33 bytes before Base64.
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(password.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun key(): SecretKey {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // The first call generates and stores the key, and later calls reuse it so that earlier
        // cipher texts stay readable. Losing these preferences makes those texts unreadable.
        val stored = preferences.getString(KEY, null)
        if (stored != null) {
            return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES")
        }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        preferences.edit().putString(KEY, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).apply()
        return key
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_LENGTH = 12
        const val TAG_BITS = 128
        const val PREFERENCES = "fingerprint"
        const val KEY = "key"
    }
}
