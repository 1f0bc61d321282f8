/*
 * Checks that each KeySize constant reports its SHA digest length in bits, from 160 for SHA-1 up
 * to 512 for SHA-512.
 */
package io.github.galtevik.AsymmetricEncryption;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class KeySizeTest {
    @Test
    void namesShaDigestLengthsInBits() {
        assertEquals(160, KeySize.SHA_1.getLength());
        assertEquals(256, KeySize.SHA_256.getLength());
        assertEquals(384, KeySize.SHA_384.getLength());
        assertEquals(512, KeySize.SHA_512.getLength());
    }
}
