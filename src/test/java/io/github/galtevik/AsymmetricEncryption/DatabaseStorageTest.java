/*
 * Runs AsymmetricEncryption against an in-memory H2 database, which the test creates with a
 * key_pairs table before each test and drops after it. Each instance gets the credentials, URL,
 * table name, the two key column names, the id column name and an id value. The tests check four
 * things: keys are stored under the given id, a null id stores a row under a random hex id that
 * the getters cannot look up, the connection check fails for a wrong password or an unknown URL,
 * and deleting by id removes only that pair.
 */
package io.github.galtevik.AsymmetricEncryption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseStorageTest {
    /**
     * Every connection in this JVM that opens this URL sees the same named in-memory database.
     */
    private static final String URL = "jdbc:h2:mem:keys";
    // Held open so that the in-memory database lives until the test ends.
    private Connection connection;

    @BeforeEach
    void createTable() throws SQLException {
        // This connection keeps the database alive while the instance under test opens its own
        // connections to the same URL.
        connection = DriverManager.getConnection(URL, "sa", "secret");
        connection.createStatement().execute("CREATE TABLE key_pairs (id VARCHAR(64) PRIMARY KEY, "
                + "public_key VARBINARY(2048), private_key VARBINARY(2048))");
    }

    @AfterEach
    void dropDatabase() throws SQLException {
        // Closing the last connection discards the in-memory database, so the next test gets a new
        // empty table from createTable.
        connection.close();
    }

    /**
     * The arguments are, in order: user, password, URL, table, public key column, private key
     * column, id column and id value.
     */
    private AsymmetricEncryption inDatabase(Object id) {
        return new AsymmetricEncryption("sa", "secret", URL, "key_pairs", "public_key", "private_key", "id", id);
    }

    @Test
    void storesKeysInDatabaseAndReadsThemBackById() throws Exception {
        AsymmetricEncryption encryption = inDatabase("alice");
        encryption.generateKeyPair();

        PreparedStatement select = connection.prepareStatement("SELECT public_key, private_key FROM key_pairs WHERE id = ?");
        select.setString(1, "alice");
        ResultSet row = select.executeQuery();
        assertTrue(row.next());
        // This non-null check stops the next comparison from passing when both sides are null.
        assertNotNull(row.getBytes(1));
        assertArrayEquals(row.getBytes(1), encryption.getPublicKey());
        assertArrayEquals(row.getBytes(2), encryption.getPrivateKey());
    }

    @Test
    void nullIdStoresRowUnderRandomKeyThatGettersCannotFind() throws Exception {
        AsymmetricEncryption encryption = inDatabase(null);
        encryption.generateKeyPair();

        ResultSet row = connection.createStatement().executeQuery("SELECT id FROM key_pairs");
        assertTrue(row.next());
        // With a null id, the row is keyed by 32 lowercase hex characters, while the getters
        // search for the null id and find nothing.
        assertTrue(row.getString(1).matches("[0-9a-f]{32}"));
        assertNull(encryption.getPublicKey());
        assertNull(encryption.getPrivateKey());
    }

    @Test
    void checksDatabaseConnection() {
        assertTrue(inDatabase("alice").databaseConnectionAvailable());
        // A wrong password and a URL with no matching JDBC driver both return false instead of
        // throwing.
        assertFalse(new AsymmetricEncryption("sa", "wrong", URL, "key_pairs", "public_key", "private_key", "id", "alice")
                .databaseConnectionAvailable());
        assertFalse(new AsymmetricEncryption("sa", "secret", "jdbc:missing:keys", "key_pairs", "public_key", "private_key", "id", "alice")
                .databaseConnectionAvailable());
    }

    @Test
    void deletesKeyPairById() throws Exception {
        AsymmetricEncryption alice = inDatabase("alice"), bob = inDatabase("bob");
        alice.generateKeyPair();
        bob.generateKeyPair();

        // Only the row with the id "alice" is removed, and bob's row must survive.
        alice.deleteKeyPairFromDatabase("alice");

        assertNull(alice.getPublicKey());
        assertNull(alice.getPrivateKey());
        assertNotNull(bob.getPublicKey());
        assertNotNull(bob.getPrivateKey());
    }
}
