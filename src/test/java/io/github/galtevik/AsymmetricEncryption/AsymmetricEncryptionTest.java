/*
 * Tests AsymmetricEncryption in two modes: with the no-argument constructor the keys stay in
 * memory, and with two paths they are written to files in a JUnit temporary directory. The
 * generated pair must decode as a standard X.509 public key and a PKCS#8 private key, be 2048-bit
 * RSA, and encrypt and decrypt as a matching pair. The file tests check that the getters return
 * the file bytes and that the existence and validity checks change from false to true after
 * generateKeyPair. They also check that destroyKeysFromFile overwrites each file with a single
 * zero byte.
 */
package io.github.galtevik.AsymmetricEncryption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.crypto.Cipher;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import static org.junit.jupiter.api.Assertions.*;

class AsymmetricEncryptionTest {
    /**
     * JUnit supplies a fresh empty directory for each test, so no key file exists before
     * generateKeyPair runs and tests never share files.
     */
    @TempDir
    Path directory;

    /**
     * The key files have fixed names in the temporary directory, which lets the assertions read
     * them directly with Files.
     */
    private AsymmetricEncryption inFiles() {
        return new AsymmetricEncryption(directory.resolve("public.key").toString(),
                directory.resolve("private.key").toString());
    }

    @Test
    void generatesWorkingRsaPairInMemory() throws Exception {
        AsymmetricEncryption encryption = new AsymmetricEncryption();
        // No keys exist until generateKeyPair is called.
        assertNull(encryption.getPublicKey());
        assertNull(encryption.getPrivateKey());

        encryption.generateKeyPair();

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // Decoding through these specs shows that the getters return standard encodings, since a
        // different format would throw here.
        RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(encryption.getPublicKey()));
        PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encryption.getPrivateKey()));
        assertEquals(2048, publicKey.getModulus().bitLength());
        // Encrypting "secret" with the public key and decrypting it with the private key proves
        // that both keys come from one pair.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encrypted = cipher.doFinal("secret".getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        assertEquals("secret", new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }

    @Test
    void storesKeysInFilesAndReadsThemBack() throws Exception {
        AsymmetricEncryption encryption = inFiles();
        // A missing key file reads as null.
        assertNull(encryption.getPublicKey());
        assertNull(encryption.getPrivateKey());

        encryption.generateKeyPair();

        byte[] publicKey = Files.readAllBytes(directory.resolve("public.key"));
        byte[] privateKey = Files.readAllBytes(directory.resolve("private.key"));
        // Requiring non-empty files stops the comparisons below from passing on two empty arrays.
        assertTrue(publicKey.length > 0 && privateKey.length > 0);
        assertArrayEquals(publicKey, encryption.getPublicKey());
        assertArrayEquals(privateKey, encryption.getPrivateKey());
    }

    @Test
    void checksKeyFiles() throws Exception {
        AsymmetricEncryption encryption = inFiles();
        assertFalse(encryption.publicKeyFileExists());
        assertFalse(encryption.privateKeyFileExists());
        // Validity is also false while the files are absent.
        assertFalse(encryption.publicKeyFileValid());
        assertFalse(encryption.privateKeyFileValid());

        encryption.generateKeyPair();

        assertTrue(encryption.publicKeyFileExists());
        assertTrue(encryption.privateKeyFileExists());
        assertTrue(encryption.publicKeyFileValid());
        assertTrue(encryption.privateKeyFileValid());
    }

    @Test
    void destroyLeavesOneZeroByteInEachKeyFile() throws Exception {
        AsymmetricEncryption encryption = inFiles();
        encryption.generateKeyPair();

        encryption.destroyKeysFromFile();

        // Each file is left holding exactly one byte of value 0, so it is neither deleted nor
        // emptied.
        assertArrayEquals(new byte[]{0}, Files.readAllBytes(directory.resolve("public.key")));
        assertArrayEquals(new byte[]{0}, Files.readAllBytes(directory.resolve("private.key")));
    }
}
