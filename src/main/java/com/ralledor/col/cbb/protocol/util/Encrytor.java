/*
 * Decodes a stored secret by Base64-decoding it and reading the bytes as UTF-8 chars; input that
 * is not valid Base64 gives null instead of an exception. Wiping fills every char with '\0'.
 */
package com.ralledor.col.cbb.protocol.util;

import com.ralledor.col.cbb.protocol.intf.IEncryption;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Secrets are stored as Base64 of their UTF-8 bytes.
 */
public class Encrytor implements IEncryption {
    @Override
    public char[] decode(char[] encoded) {
        try {
            byte[] plain = Base64.getDecoder().decode(new String(encoded));
            return new String(plain, StandardCharsets.UTF_8).toCharArray();
        } catch (IllegalArgumentException e) {
            // not Base64
            return null;
        }
    }

    @Override
    public void clearCharArray(char[] chars) {
        Arrays.fill(chars, '\0');
    }
}
