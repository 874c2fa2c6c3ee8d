// Stand-in for Google Play services' SafetyNet attestation (the Play services app is absent here):
// it signs a compact JWS (RS256) over the given nonce and this device's facts, with a key made once
// per process whose public half travels in the JWS header ("jwk"), where a verifier can check it.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

final class Attestor {
    private static KeyPair keys;

    private static synchronized KeyPair keys() throws GeneralSecurityException {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static byte[] unsigned(java.math.BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /** The nonce must be at least 16 bytes, as the SafetyNet API requires. */
    static String attest(Context context, byte[] nonce) {
        if (nonce == null || nonce.length < 16) {
            throw new IllegalArgumentException("Nonce must be at least 16 bytes long");
        }
        try {
            KeyPair pair = keys();
            RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
            JSONObject jwk = new JSONObject().put("kty", "RSA")
                    .put("n", b64(unsigned(pub.getModulus()))).put("e", b64(unsigned(pub.getPublicExponent())));
            JSONObject header = new JSONObject().put("alg", "RS256").put("jwk", jwk);
            String tags = Build.TAGS == null ? "" : Build.TAGS;
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", context.getPackageName())
                    .put("ctsProfileMatch", tags.contains("release-keys"))
                    .put("basicIntegrity", !tags.contains("test-keys"));
            String signingInput = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                    + b64(payload.toString().getBytes(StandardCharsets.UTF_8));
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(pair.getPrivate());
            signer.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + b64(signer.sign());
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
