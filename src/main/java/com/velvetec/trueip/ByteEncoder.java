package com.velvetec.trueip;

/**
 * Hex text of digests and signatures.
 */
public class ByteEncoder {
    /**
     * Lowercase is the default, so encode(d) and encode(d, false) give the same text.
     */
    public static String encode(byte[] data) {
        return encode(data, false);
    }

    public static String encode(byte[] data, boolean upperCase) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // b & 0xff turns a negative byte into 0..255, so -1 prints as "ff", not "ffffffff".
            sb.append(String.format(upperCase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
