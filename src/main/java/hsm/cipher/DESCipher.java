/*
 * Runs Triple DES encryption, decryption and HMAC with a key resolved by KeyManager, either
 * locally from a hex string through the default JCE providers or from the CloudHSM keystore
 * through CloudHsmProvider. Constructing with "CloudHSM" calls login, which loads stored
 * credentials into system properties and registers the provider, so key lookups and cipher
 * creation made later can reach the HSM. Every operation builds its Cipher or Mac and its key
 * afresh on each call, hex-decodes or reads its input, and prints the result as uppercase hex.
 * setCredentials writes the file that login reads.
 */
package hsm.cipher;

import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;
import com.amazonaws.cloudhsm.jce.provider.CloudHsmProvider;

import hsm.constants.Messages;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.AuthProvider;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import static hsm.constants.Constants.ENC_ALGO;
import static hsm.constants.Constants.FAILED;
import static hsm.constants.Constants.HSM_PASSWORD;
import static hsm.constants.Constants.HSM_USER;
import static hsm.constants.Constants.OK;

public class DESCipher {
    /**
     * Set only by login; it stays null for a LocalHSM instance, and hmac passes it only when
     * providerName is "CloudHSM".
     */
    private AuthProvider provider;
    private String providerName;
    private KeyManager keyManager;
    private Cipher cipher;

    /**
     * Leaves providerName and keyManager null; Main uses this form only for logout.
     */
    public DESCipher() {
        login();
    }

    public DESCipher(String instance, String keyID) {
        setProviderName(instance);
        keyManager = new KeyManager(instance, keyID);
    }

    public void encrypt(String mode, String padding, String plainText) {
        try {
            setCipher(mode, padding);
            Key key = keyManager.build();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The input is hex, so "0011223344556677" becomes 8 bytes, one DES block; with
            // NoPadding the decoded length must be a multiple of 8, or doFinal throws
            // IllegalBlockSizeException.
            byte[] encrypted = cipher.doFinal(Hex.decodeHex(plainText.toCharArray()));
            String cipherText = String.valueOf(Hex.encodeHex(encrypted)).toUpperCase();
            Messages.printMessage(OK, cipherText);
        } catch (NoSuchAlgorithmException | InvalidKeyException | DecoderException | IllegalBlockSizeException |
                 BadPaddingException | UnrecoverableKeyException | CertificateException | IOException |
                 InvalidKeySpecException | KeyStoreException | NoSuchPaddingException | NoSuchProviderException e) {
            // Failures are printed as FAILED with the exception message; the process is not
            // exited.
            Messages.printMessage(FAILED, e.getMessage());
        }
    }

    public void decrypt(String mode, String padding, String cipherText) {
        try {
            setCipher(mode, padding);
            Key key = keyManager.build();
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The ciphertext must be hex as produced by encrypt; a wrong key or mode usually
            // surfaces here as BadPaddingException when padding is in use.
            byte[] decrypted = cipher.doFinal(Hex.decodeHex(cipherText.toCharArray()));
            String plainText = String.valueOf(Hex.encodeHex(decrypted)).toUpperCase();
            Messages.printMessage(OK, plainText);
        } catch (NoSuchAlgorithmException | DecoderException | UnrecoverableKeyException | CertificateException |
                 IOException | KeyStoreException | InvalidKeyException | IllegalBlockSizeException |
                 BadPaddingException | NoSuchPaddingException | NoSuchProviderException | InvalidKeySpecException e) {
            Messages.printMessage(FAILED, e.getMessage());
        }
    }

    /**
     * Unlike encrypt, the message is taken as text and turned into bytes with the platform default
     * charset, not hex-decoded.
     */
    public void hmac(String algorithm, String message) {
        try {
            Mac mac;

            // Only the CloudHSM path names a provider object; otherwise JCE picks the first
            // provider that offers the algorithm.
            if (Objects.equals(providerName, "CloudHSM")) {
                mac = Mac.getInstance(algorithm, provider);
            } else {
                mac = Mac.getInstance(algorithm);
            }

            Key key = keyManager.build();
            mac.init(key);
            mac.update(message.getBytes());
            byte[] hmac = mac.doFinal();
            String hmacText = String.valueOf(Hex.encodeHex(hmac)).toUpperCase();
            Messages.printMessage(OK, hmacText);
        } catch (NoSuchAlgorithmException | RuntimeException | InvalidKeyException | DecoderException |
                 UnrecoverableKeyException | CertificateException | IOException | KeyStoreException |
                 InvalidKeySpecException e) {
            Messages.printMessage(FAILED, e.getMessage());
        }
    }

    /**
     * Sets the credentials both for the current JVM, as system properties, and for later runs,
     * through the file in the home directory.
     */
    public static void setCredentials(String user, String pass) {
        System.setProperty(HSM_USER, user);
        System.setProperty(HSM_PASSWORD, pass);
        // Kept for the later runs, which log in with them (readable by the owner alone)
        Properties credentials = new Properties();
        credentials.setProperty(HSM_USER, user);
        credentials.setProperty(HSM_PASSWORD, pass);
        try {
            // createFile with attributes fails if the file already exists, so the old file is
            // deleted first and the new one always starts with rw------- permissions.
            Files.deleteIfExists(credentialsFile());
            Files.createFile(credentialsFile(),
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            try (Writer writer = Files.newBufferedWriter(credentialsFile())) {
                credentials.store(writer, null);
            }
            Messages.printMessage(OK, "Credentials set successfully!");
        } catch (IOException e) {
            Messages.printMessage(FAILED, e.getMessage());
        }
    }

    private static Path credentialsFile() {
        // Resolves to ".hsm-credentials" in the user's home directory.
        return Paths.get(System.getProperty("user.home"), ".hsm-credentials");
    }

    private void setProviderName(String instance) {
        if (Objects.equals(instance, "CloudHSM")) {
            login();
        }
        providerName = instance;
    }

    private void setCipher(String mode, String padding)
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
        if (Objects.equals(providerName, "CloudHSM")) {
            // For example, mode "ECB" and padding "NoPadding" give "DESede/ECB/NoPadding",
            // requested from the provider registered as "CloudHSM".
            cipher = Cipher.getInstance(String.format("%s/%s/%s", ENC_ALGO, mode, padding), "CloudHSM");
        } else {
            cipher = Cipher.getInstance(String.format("%s/%s/%s", ENC_ALGO, mode, padding));
        }
    }

    private void login() {
        try {
            if (Files.exists(credentialsFile())) {
                try (Reader reader = Files.newBufferedReader(credentialsFile())) {
                    Properties credentials = new Properties();
                    credentials.load(reader);
                    // putIfAbsent keeps values already set in this JVM, such as those from -D
                    // options, ahead of those in the file.
                    credentials.forEach(System.getProperties()::putIfAbsent);
                }
            }
            // Reuses a provider already registered under "CloudHSM"; addProvider returns -1
            // without change when that provider is installed already.
            provider = (AuthProvider) Security.getProvider("CloudHSM");
            if (provider == null) {
                provider = new CloudHsmProvider();
            }
            Security.addProvider(provider);
        } catch (IOException | ProviderInitializationException | InternalException | LoginException e) {
            // Any login failure ends the process with status 1, so callers never see a
            // half-initialised provider.
            Messages.printMessage(FAILED, e.getMessage());
            System.exit(1);
        }
    }

    public void logout() {
        try {
            provider.logout();
            Messages.printMessage(OK, "Logout successfully!");
        } catch (Exception e) {
            Messages.printMessage(FAILED, e.getMessage());
        }
    }
}
