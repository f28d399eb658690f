package com.norrara.teleroute11;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hashing of passwords, in the form the server and the route headers' tr_password expect.
 */
public class Util_Sha1 {

    /**
     * Lowercase hex of the SHA-1 of the text's UTF-8 bytes, 40 chars, e.g. "abc" gives
     * a9993e364706816aba3e25717850c26c9cd0d89d.
     */
    public String sha1(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));

        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // The 0x100 bit keeps a leading zero, e.g. 0x0a gives "0a".
            hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
        }
        return hex.toString();
    }
}
