/*
 * Turns a key argument into a JCE Key. For "LocalHSM" the argument is a hex Triple DES key that is
 * checked, widened to 24 bytes if needed, and passed through a DESede SecretKeyFactory; for any
 * other instance it is a label looked up in the CloudHSM keystore. Invalid hex keys end the
 * process instead of throwing.
 */
package hsm.cipher;

import hsm.constants.Messages;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jetbrains.annotations.NotNull;

import static hsm.constants.Constants.FAILED;
import static hsm.constants.Constants.HSM_LOCAL;

public class KeyManager {
    /**
     * Not final because getKeyByHex widens it in place; a second build sees 48 characters and
     * skips the widening.
     */
    private String key;
    private final String instance;
    private static final String DESede = "DESede";

    public KeyManager(@NotNull String instance, @NotNull String key) {
        this.instance = instance;
        this.key = key;
    }

    public Key build() throws InvalidKeyException, UnrecoverableKeyException, CertificateException,
            IOException,
            NoSuchAlgorithmException, KeyStoreException, DecoderException, InvalidKeySpecException {
        if (Objects.equals(instance, HSM_LOCAL)) {
            return getKeyByHex();
        }
        return getKeyByLabel();
    }

    private boolean isHex(@NotNull String key) {
        // matches needs the whole string to fit, and "+" rejects an empty key.
        return key.matches("^[0-9A-Fa-f]+");
    }

    private boolean lengthIsOk(@NotNull String key) {
        int length = key.length();
        // 32 hex characters are a two-key 16-byte key, and 48 are a three-key 24-byte key.
        return length == 32 || length == 48;
    }

    public Key getKeyByLabel() throws CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableKeyException {
        KeyStore keystore = KeyStore.getInstance("CloudHSM");
        // The CloudHSM keystore loads with no stream or password; getKey returns null when no
        // entry has that label.
        keystore.load(null, null);
        return keystore.getKey(key, null);
    }

    public Key getKeyByHex() throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException,
            DecoderException {
        if (!isHex(key)) {
            Messages.printMessage(FAILED, "Key format must be hexadecimal");
            System.exit(1);
        }
        if (!lengthIsOk(key)) {
            Messages.printMessage(FAILED, "Key length must be 32 hex chars (16 bytes) or 48 hex chars (24 bytes)");
            System.exit(1);
        }
        // Expand a two-key (16-byte) key to 24 bytes as K1|K2|K1
        if (key.length() == 32) {
            // For example, "00112233445566778899AABBCCDDEEFF" gets its first 16 characters
            // "0011223344556677" appended, giving 48 characters.
            key = key.concat(key.substring(0, 16));
        }
        byte[] decodedKey = Hex.decodeHex(key.toCharArray());
        // DESedeKeySpec reads the first 24 bytes of the decoded key.
        DESedeKeySpec desedeKeySpec = new DESedeKeySpec(decodedKey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DESede);
        return keyFactory.generateSecret(desedeKeySpec);
    }
}
