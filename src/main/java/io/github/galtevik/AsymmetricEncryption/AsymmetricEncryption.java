package io.github.galtevik.AsymmetricEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

@SuppressWarnings("all")
public class AsymmetricEncryption {
    private static final String ALGORITHM = "RSA";
    /**
     * Both flags start false, so unboxing them in the getters cannot hit a null. At most one is
     * set true, and only by a constructor.
     */
    private Boolean useDatabase = false, useLocalFile = false;
    // Following 8 are required only when using database for key storage, otherwise leave blank
    private String username, passphrase, dburl, tableName, publicKeyColumnName,
            privateKeyColumnName, tableKeyName;
    private Object id;
    // publicKeyFileAbsolutePath is the whole file path with file name eg: /home/public.key
    // similarly, privateKeyFileAbsolutePath is the whole file path with file name eg: /home/private.key
    private String publicKeyFileAbsolutePath, privateKeyFileAbsolutePath;
    // Byte arrays to hold keys in memory
    private byte[] publicKey, privateKey;

    // Empty constructor for storing and retrieving keys in byte array
    public AsymmetricEncryption() {

    }

    // Use this constructor for storing and managing keys in local files
    public AsymmetricEncryption(String publicKeyFileAbsolutePath, String privateKeyFileAbsolutePath) {
        this.useLocalFile = true;
        this.useDatabase = false;
        this.publicKeyFileAbsolutePath = publicKeyFileAbsolutePath;
        this.privateKeyFileAbsolutePath = privateKeyFileAbsolutePath;
    }

    // Use this constructor for storing and managing keys in database (Required DB dependencies)
    public AsymmetricEncryption(String username, String passphrase, String dburl, String tableName, String publicKeyColumnName,
                                String privateKeyColumnName, String tableKeyName, Object id) {
        this.useDatabase = true;
        this.useLocalFile = false;
        this.username = username;
        this.passphrase = passphrase;
        this.tableName = tableName;
        this.publicKeyColumnName = publicKeyColumnName;
        this.privateKeyColumnName = privateKeyColumnName;
        this.tableKeyName = tableKeyName;
        this.id = id;
        this.dburl = dburl;
    }

    // Returns the PUBLIC X509 encoded key. It can be a byte array, local file or from database
    public byte[] getPublicKey() {
        // The no-argument constructor leaves both flags false, so this returns the in-memory key.
        // That key is null until generateKeyPair has run.
        if (this.useDatabase) {
            return publicKeyFromDatabase();
        } else if (this.useLocalFile) {
            return publicKeyFromFile();
        }
        return this.publicKey;
    }

    // Returns the PRIVATE PKCS8 encoded key. It can be a byte array, local file or from database
    public byte[] getPrivateKey() {
        if (this.useDatabase) {
            return privateKeyFromDatabase();
        } else if (this.useLocalFile) {
            return privateKeyFromFile();
        }
        return this.privateKey;
    }

    // Returns true if the public key file exists, otherwise false
    public Boolean publicKeyFileExists() {
        // The File constructor throws NullPointerException when no path was set, as with the
        // database or no-argument constructors.
        File file = new File(publicKeyFileAbsolutePath);
        return file.exists();
    }

    // Returns true if the public key is readable and writeable
    public Boolean publicKeyFileValid() {
        // A missing file cannot be read, so this is also false when the file does not exist.
        File file = new File(publicKeyFileAbsolutePath);
        return file.canRead() && file.canWrite();
    }

    // Returns true if the private key file exists, otherwise false
    public Boolean privateKeyFileExists() {
        File file = new File(privateKeyFileAbsolutePath);
        return file.exists();
    }

    // Returns true if the private key is readable and writeable
    public Boolean privateKeyFileValid() {
        File file = new File(privateKeyFileAbsolutePath);
        return file.canRead() && file.canWrite();
    }

    // Returns true if the database user credentials and database are valid
    public Boolean databaseConnectionAvailable() {
        boolean connectionAvailable = false;

        // A connection is opened only to test the credentials and is closed right away. Every
        // SQLException yields false.
        try (Connection connection = DriverManager.getConnection(this.dburl, this.username, this.passphrase)) {
            connectionAvailable = true;
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }

        return connectionAvailable;
    }

    // Returns PUBLIC KEY from local file
    private byte[] publicKeyFromFile() {
        // Any IOException, including a missing file, is printed, and null is returned.
        byte[] key = null;
        try {
            FileInputStream publicKeyFileInputStream = new FileInputStream(this.publicKeyFileAbsolutePath);
            key = publicKeyFileInputStream.readAllBytes();
            publicKeyFileInputStream.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return key;
    }

    // Returns PRIVATE KEY from local file
    private byte[] privateKeyFromFile() {
        byte[] key = null;
        try {
            FileInputStream privateKeyFileInputStream = new FileInputStream(this.privateKeyFileAbsolutePath);
            key = privateKeyFileInputStream.readAllBytes();
            privateKeyFileInputStream.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return key;
    }

    // Returns PUBLIC KEY from database
    private byte[] publicKeyFromDatabase() {
        byte[] key = null;
        try (Connection connection = DriverManager.getConnection(this.dburl, this.username, this.passphrase)) {
            // Table and column names are concatenated into the SQL text because they cannot be
            // bound as parameters. Only the id value is bound, so the names must already be valid
            // identifiers as written.
            String query = "SELECT " + this.publicKeyColumnName + " FROM " + this.tableName +
                    " WHERE " + this.tableKeyName + " = ?";

            PreparedStatement statement = connection.prepareStatement(query);
            statement.setObject(1, this.id);
            ResultSet resultSet = statement.executeQuery();
            // If several rows match, the key from the last row is kept. With no matching row, or
            // with any SQLException, the result is null.
            while (resultSet.next()) {
                key = resultSet.getBytes(this.publicKeyColumnName);
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }

        return key;
    }

    // Returns PRIVATE KEY from database
    private byte[] privateKeyFromDatabase() {
        byte[] key = null;
        try (Connection connection = DriverManager.getConnection(this.dburl, this.username, this.passphrase)) {
            String query = "SELECT " + this.privateKeyColumnName + " FROM " + this.tableName +
                    " WHERE " + this.tableKeyName + " = ?";

            PreparedStatement statement = connection.prepareStatement(query);
            statement.setObject(1, this.id);
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                key = resultSet.getBytes(this.privateKeyColumnName);
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }

        return key;
    }

    /* Writes the X509 encoded public key data (ASN.1 format, DER encoded) to its file,
     such as /home/public.key */
    private void keysToFile(byte[] publicKey, byte[] privateKey) throws IOException {
        // The public file is replaced before the private one. If the private write throws, the old
        // private key stays next to the new public key.
        FileOutputStream publicKeyFileOutputStream = new FileOutputStream(this.publicKeyFileAbsolutePath);
        publicKeyFileOutputStream.write(publicKey);
        publicKeyFileOutputStream.close();

        /* Writes the PKCS8 encoded private key data (DER encoded) to its file,
         such as /home/private.key */
        FileOutputStream privateKeyFileOutputStream = new FileOutputStream(this.privateKeyFileAbsolutePath);
        privateKeyFileOutputStream.write(privateKey);
        privateKeyFileOutputStream.close();
    }

    // This method destroys the keys from local file by overwriting each file with a single zero byte
    public void destroyKeysFromFile() throws IOException {
        // FileOutputStream truncates the file first, so each key file is left holding exactly one
        // zero byte. After this, reading from file returns a one-byte array, not null.
        FileOutputStream publicKeyFileOutputStream = new FileOutputStream(this.publicKeyFileAbsolutePath);
        publicKeyFileOutputStream.write(0);
        publicKeyFileOutputStream.close();

        FileOutputStream privateKeyFileOutputStream = new FileOutputStream(this.privateKeyFileAbsolutePath);
        privateKeyFileOutputStream.write(0);
        privateKeyFileOutputStream.close();
    }

    // Inserts the keyPair into database
    private void keyToDatabase(byte[] publicKey, byte[] privateKey) throws IOException {
        try (Connection connection = DriverManager.getConnection(this.dburl, this.username, this.passphrase)) {
            // This always inserts and never updates. Whether a second key pair for the same id is
            // rejected depends on the table's constraints, and any such failure is thrown as an IOException.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO " + this.tableName + " (" +
                    this.tableKeyName + ", " + this.publicKeyColumnName + ", " + this.privateKeyColumnName + ") VALUES (?, ?, ?);");

            if (this.id == null) {
                // With no id, the row key is a random UUID with its four hyphens removed, so 36
                // characters become 32 hex digits. This value is not stored in the id field, and
                // the getters still query with that field.
                insert.setString(1, UUID.randomUUID().toString().replaceAll("-", ""));
            } else {
                insert.setObject(1, this.id);
            }
            insert.setBytes(2, publicKey);
            insert.setBytes(3, privateKey);
            insert.executeLargeUpdate();
        } catch (SQLException sqlException) {
            throw new IOException(sqlException);
        }
    }


    // Deletes the keyPair from database
    public void deleteKeyPairFromDatabase(Object id) {
        try (Connection connection = DriverManager.getConnection(this.dburl, this.username, this.passphrase)) {
            // This deletes by the id passed as an argument, not by the instance's id field.
            PreparedStatement delete = connection.prepareStatement("DELETE FROM " + this.tableName + " WHERE " + this.tableKeyName + " = (?);");
            delete.setObject(1, id);
            delete.executeUpdate();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }
    }

    /**
     * Generates a 2048-bit RSA pair and sends it to the storage chosen by the constructor.
     * Database wins over local file, and the in-memory fields are filled only when neither flag is
     * set.
     */
    public void generateKeyPair() throws NoSuchAlgorithmException, IOException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
        SecureRandom secureRandom = SecureRandom.getInstanceStrong();
        keyPairGenerator.initialize(2048, secureRandom);

        KeyPair keyPair = keyPairGenerator.generateKeyPair();

        byte[] public_key = keyPair.getPublic().getEncoded();
        byte[] private_key = keyPair.getPrivate().getEncoded();

        if (this.useDatabase) {
            keyToDatabase(public_key, private_key);
        } else if (this.useLocalFile) {
            keysToFile(public_key, private_key);
        } else {
            this.publicKey = public_key;
            this.privateKey = private_key;
        }
    }
}
