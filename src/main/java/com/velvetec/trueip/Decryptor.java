package com.velvetec.trueip;

/**
 * Decrypts data the SDK keeps hidden (DeviceInfo's constants) and, where the client sets one, the
 * engine's replies. Callers read the result as text or as bytes. This copy carries neither the
 * keys nor the hidden data, so nothing is decoded and the result is null.
 */
public class Decryptor {
    /**
     * T is inferred from the caller's target type; callers must be ready for null.
     */
    public static <T> T decrypt(byte[] data) {
        return null;
    }
}
