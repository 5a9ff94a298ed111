/*
 * Builds random identifiers from letters and digits, using one SecureRandom shared by all calls.
 */
package com.bravara.cloud.kit;

import java.security.SecureRandom;

/**
 * 随机标识生成
 */
public class Identities {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();

    /**
     * Random text of the given length drawn from [0-9A-Za-z].
     */
    public static String randomBase62(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // nextInt(62) yields 0 to 61, so every index is valid and each character is equally
            // likely.
            sb.append(BASE62[RANDOM.nextInt(BASE62.length)]);
        }
        return sb.toString();
    }
}
