// Stand-in for the vendor's CloudHSM JCE provider and the hardware security module behind it: not the vendor's code.
// It logs in with HSM_USER / HSM_PASSWORD (system properties, else environment variables), holds the HSM's keys in
// the file named by HSM_KEY_FILE (lines "label=hex key") and hands the cipher and MAC work on to the JDK's providers.
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.AlgorithmParameters;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Registers a provider named CloudHSM whose constructor logs in and then offers one DESede cipher,
 * a key store and one MAC service for each MAC algorithm the installed providers list. Each
 * service's newInstance either wraps a fresh SunJCE Cipher or Mac or returns a key store filled
 * from a local properties file, so all cryptography and key storage happen in software inside the
 * JVM, unlike the vendor's provider, which works through a hardware security module.
 */
public class CloudHsmProvider extends AuthProvider {
    private boolean loggedIn;

    public CloudHsmProvider() throws IOException, ProviderInitializationException, InternalException, LoginException {
        super("CloudHSM", "1.0", "Stand-in for the CloudHSM provider");
        login(null, null);
        putService(new HsmService("Cipher", "DESede"));
        putService(new HsmService("KeyStore", "CloudHSM"));
        for (String algorithm : Security.getAlgorithms("Mac")) {
            putService(new HsmService("Mac", algorithm));
        }
    }

    private static String setting(String name) {
        return System.getProperty(name, System.getenv(name));
    }

    @Override
    public void login(Subject subject, CallbackHandler handler) throws LoginException {
        // Login here only checks that both settings are present, taking a system property first
        // and the environment variable as fallback; unlike the vendor's provider, it never checks
        // the values against a module.
        if (setting("HSM_USER") == null || setting("HSM_PASSWORD") == null) {
            throw new LoginException("HSM_USER and HSM_PASSWORD must be set");
        }
        loggedIn = true;
    }

    @Override
    public void logout() throws LoginException {
        if (!loggedIn) {
            throw new LoginException("Not logged in");
        }
        loggedIn = false;
    }

    @Override
    public void setCallbackHandler(CallbackHandler handler) {
    }

    private final class HsmService extends Service {
        HsmService(String type, String algorithm) {
            super(CloudHsmProvider.this, type, algorithm, CloudHsmProvider.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            switch (getType()) {
                case "Cipher":
                    return new HsmCipher();
                case "Mac":
                    return new HsmMac(Mac.getInstance(getAlgorithm(), Security.getProvider("SunJCE")));
                default:
                    return new HsmKeyStore();
            }
        }
    }

    /** Triple DES in the mode and padding asked for, done by the JDK's SunJCE provider. */
    private static final class HsmCipher extends CipherSpi {
        private String mode = "ECB";
        private Cipher cipher;

        protected void engineSetMode(String mode) {
            this.mode = mode;
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            try {
                cipher = Cipher.getInstance("DESede/" + mode + "/" + padding, "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new NoSuchPaddingException(e.getMessage());
            }
        }

        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, key, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, key, params, random);
        }

        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            return cipher.update(input, offset, length);
        }

        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, length, output, outputOffset);
        }

        protected byte[] engineDoFinal(byte[] input, int offset, int length)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, length);
        }

        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, length, output, outputOffset);
        }
    }

    /** The MAC asked for, done by the JDK's SunJCE provider. */
    private static final class HsmMac extends MacSpi {
        private final Mac mac;

        HsmMac(Mac mac) {
            this.mac = mac;
        }

        protected int engineGetMacLength() {
            return mac.getMacLength();
        }

        protected void engineInit(Key key, AlgorithmParameterSpec params)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            mac.init(key, params);
        }

        protected void engineUpdate(byte input) {
            mac.update(input);
        }

        protected void engineUpdate(byte[] input, int offset, int length) {
            mac.update(input, offset, length);
        }

        protected byte[] engineDoFinal() {
            return mac.doFinal();
        }

        protected void engineReset() {
            mac.reset();
        }
    }

    /** The HSM's keys: the "label=hex key" lines of the file named by HSM_KEY_FILE, read only. */
    private static final class HsmKeyStore extends KeyStoreSpi {
        private final Properties keys = new Properties();

        public void engineLoad(InputStream stream, char[] password) throws IOException {
            String file = setting("HSM_KEY_FILE");
            if (file == null) {
                throw new IOException("HSM_KEY_FILE must name the HSM's key file");
            }
            // Keys are read from a plain local file rather than from a module, as hex that
            // engineGetKey turns into DESede secret keys.
            try (Reader reader = new FileReader(file)) {
                keys.load(reader);
            }
        }

        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException {
            String hex = keys.getProperty(alias);
            if (hex == null) {
                return null;
            }
            try {
                return new SecretKeySpec(Hex.decodeHex(hex.trim()), "DESede");
            } catch (DecoderException e) {
                throw new NoSuchAlgorithmException("Key " + alias + " is not hex");
            }
        }

        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.stringPropertyNames());
        }

        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        public int engineSize() {
            return keys.size();
        }

        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        public Date engineGetCreationDate(String alias) {
            return null;
        }

        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("The HSM's keys are read only");
        }

        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("The HSM's keys are read only");
        }

        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("The HSM's keys are read only");
        }

        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("The HSM's keys are read only");
        }

        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The HSM's keys are read only");
        }
    }
}
