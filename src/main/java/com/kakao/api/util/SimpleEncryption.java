package com.kakao.api.util;

import java.nio.charset.Charset;

/**
 * The game API's field encryption: each byte of the source XOR-ed with the key's bytes in turn.
 * Applying it twice with the same key gives the source back.
 */
public class SimpleEncryption {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static byte[] encryptKtString(String source, int sourceLength, String key, int keyLength) {
        return encryptKtByte(source.getBytes(UTF_8), sourceLength, key, keyLength);
    }

    /**
     * Only the first sourceLength bytes of source are used. keyLength counts UTF-8 bytes, not
     * characters, and must be at least 1 and at most the key's byte count.
     */
    public static byte[] encryptKtByte(byte[] source, int sourceLength, String key, int keyLength) {
        byte[] keyBytes = key.getBytes(UTF_8);
        byte[] result = new byte[sourceLength];
        for (int i = 0; i < sourceLength; i++) {
            // Example: source byte 0x41 with key byte 0x01 gives 0x40, and 0x40 with 0x01 gives
            // 0x41 again.
            result[i] = (byte) (source[i] ^ keyBytes[i % keyLength]);
        }
        return result;
    }
}
