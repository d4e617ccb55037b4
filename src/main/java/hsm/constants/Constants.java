/*
 * Holds the string constants shared across the program: command words matched against the first
 * argument, status labels for printed messages, the names of credential properties, the cipher
 * algorithm and the HSM names that Main accepts.
 */
package hsm.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Constants {
    /**
     * First part of every "algorithm/mode/padding" transformation string.
     */
    public static final String ENC_ALGO = "DESede";

    public static final String ENCRYPT = "encrypt";
    public static final String DECRYPT = "decrypt";
    public static final String HMAC = "hmac";

    public static final String SET_CREDENTIALS = "credentials";
    public static final String LOGOUT = "logout";
    public static final String STATUS_FIELD = "status";
    public static final String DATA_FIELD = "data";

    public static final String OK = "OK";
    public static final String FAILED = "FAILED";
    /**
     * Used as keys both for system properties and for entries in the credentials file.
     */
    public static final String HSM_USER = "HSM_USER";
    public static final String HSM_PASSWORD = "HSM_PASSWORD";

    public static final String HSM_LOCAL = "LocalHSM";

    /**
     * Main checks the second argument against this set, and the match is exact and case-sensitive.
     */
    public static final Set<String> HSMSupported = new HashSet<>(Arrays.asList("LocalHSM", "CloudHSM"));
}
