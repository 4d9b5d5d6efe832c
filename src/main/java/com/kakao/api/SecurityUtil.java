package com.kakao.api;

import java.security.MessageDigest;

class SecurityUtil {
    /**
     * @return a stable one-way digest (SHA-256, in hex) of the source, or null when it can't be made
     */
    static String encryptString(String source) {
        try {
            // Any failure, including a null source, is logged and turns into a null result.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(Config.CHARACTER_ENCODING));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned
                // (-1 as ff), giving 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Logger.getInstance().e(e);
            return null;
        }
    }
}
