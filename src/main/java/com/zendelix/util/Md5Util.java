/*
 * Computes MD5 digests of strings and renders bytes as lowercase hex.
 */
package com.zendelix.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    // converts bytes to a lowercase hex string, two digits per byte
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int idx=0;idx<bytes.length;idx++) {
            // Masking after the shift drops the sign extension of the byte. For 0xA3 the high
            // nibble is 10, giving 'a', and the second pass uses the low nibble 3, giving "a3".
            int hbits = (bytes[idx] >>> 4) & 0x0000000F;
            int lbits = (bytes[idx]        & 0x0000000F);
            for(int hloop=0;hloop<=1;hloop++) {
                if((hbits >= 0) && (hbits <= 9)) {
                    sb.append((char)(hbits + '0'));
                } else {
                    sb.append((char)((hbits - 10) + 'a'));
                }
                hbits = lbits;
            }
        }
        return sb.toString();
    }

    public static String md5(String val) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // Encodes the string as ISO-8859-1 before hashing; the 16-byte digest becomes 32 hex
        // characters.
        byte[] bytes = val.getBytes("iso-8859-1");
        digest.update(bytes, 0, bytes.length);
        bytes = digest.digest();

        return toHex(bytes);
    }

}
