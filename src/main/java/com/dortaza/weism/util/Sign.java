/*
 * Computes MD5 digests and turns them into hexadecimal keys.
 */
package com.dortaza.weism.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sign {

    /**
     * The digest is read as a signed BigInteger, made non-negative and printed in base 16, so
     * leading zero digits drop out and the key length can vary.
     */
    public static String md5Key(String key) {
        byte[] md5bytes = md5(key.getBytes());
        String md5key = new BigInteger(md5bytes).abs().toString(16);
        return md5key;
    }

    /**
     * Returns null if the platform has no MD5 provider.
     */
    public static byte[] md5(byte[] key) {
        byte[] md5bytes = null;
        try {
            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(key);
            md5bytes = algorithm.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5bytes;
    }

}
