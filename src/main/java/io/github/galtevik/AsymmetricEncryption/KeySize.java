/*
 * Pairs each digest name with a fixed length, exposed through getLength.
 */
package io.github.galtevik.AsymmetricEncryption;

public enum KeySize {
    /**
     * Lengths are in bits, so SHA_256 yields 256.
     */
    SHA_1(160), SHA_256(256), SHA_384(384), SHA_512(512);

    private final int length;

    KeySize(int length) {
        this.length = length;
    }

    public int getLength() {
        return this.length;
    }
}
