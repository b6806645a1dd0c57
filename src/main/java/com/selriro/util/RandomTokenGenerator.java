/*
 * Hands out random tokens from a lazily created shared instance. The most recent token is kept in
 * a field.
 */
package com.selriro.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomTokenGenerator {

    private static RandomTokenGenerator instance;
    private String token;

    public static RandomTokenGenerator getInstance() {
        if (instance == null) {
            instance = new RandomTokenGenerator();
        }

        return instance;
    }

    public String nextToken() {
        SecureRandom random = new SecureRandom();
        // 130 random bits written in base 32 give at most 26 characters, since 130 / 5 = 26.
        // Leading zeros are dropped, so a token can be shorter.
        token = new BigInteger(130, random).toString(32);

        return token;

    }

}
