/*
 * Stand-in for the JDK's former com.sun.jndi.toolkit.chars.BASE64Decoder, which no longer
 * exists and no registry serves. It hands the work on to java.util.Base64.
 */
package com.sun.jndi.toolkit.chars;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    /**
     * Decodes base64 text. Bad input ends in an IOException, as callers expect.
     */
    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid base64 data: " + e.getMessage());
        }
    }
}
