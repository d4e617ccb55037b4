/*
 * Drives Main.main inside this JVM for each job with System.out swapped for a buffer, then parses
 * what was printed as a JSON object and compares its status and data. The system properties set
 * once before all tests are shared by every test, and credentials overwrites two of them with
 * other non-null values. Runs that must end with a given exit code go through run, which starts a
 * child JVM, checks its exit code and returns its standard output.
 */
package hsm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each job through Main as the program runs it; known answers come from openssl. */
class MainTest {
    /**
     * 48 hex digits, so 24 key bytes; used for both cipher jobs and the HMAC.
     */
    private static final String KEY_48 = "0123456789ABCDEFFEDCBA987654321089ABCDEF01234567";
    /**
     * 32 hex digits, so 16 key bytes; the NoPadding cases expect this shorter key to work as well.
     */
    private static final String KEY_32 = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * 64 hex digits, the 32-byte HMAC-SHA256 of the ASCII text hello under KEY_48.
     */
    private static final String HMAC_SHA256 = "74A4706DB804C14FE204ACACFC9F68F18D18909B7A9BE5CBDF450A36D3480FD5";

    @TempDir
    static Path home;

    @BeforeAll
    static void hsm() {
        // In-process runs get the temp dir as home, and credentials later hands the same path to a
        // child JVM.
        System.setProperty("user.home", home.toString());
        // Set as system properties because the stub's setting reads the property before the
        // environment, and this JVM's environment cannot be changed.
        System.setProperty("HSM_USER", "user");
        System.setProperty("HSM_PASSWORD", "password");
        // A relative path, resolved by the stub's FileReader against the working directory, so the
        // key file is found only when tests start where stubs is a subfolder.
        System.setProperty("HSM_KEY_FILE", "stubs/keys.properties");
    }

    private static void check(String status, String data, String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            Main.main(args);
        } finally {
            // Restored in finally so that a main that throws does not leave later output going
            // into the buffer.
            System.setOut(out);
        }
        // A missing answer or one that is not JSON throws here.
        JSONObject answer = new JSONObject(buffer.toString());
        assertEquals(status, answer.get("status"));
        assertEquals(data, answer.get("data"));
    }

    @Test
    void encrypt() {
        // Hello is 5 bytes; PKCS5Padding adds 3 to fill one 8-byte block, so the answer is 16 hex
        // digits.
        check("OK", "CFDDB50178F9CC12", "encrypt", "LocalHSM", KEY_48, "ECB", "PKCS5Padding", "48656C6C6F");
        // NoPadding needs whole 8-byte blocks; the input is exactly one block, so one block comes
        // out.
        check("OK", "31A7364CAC91CA39", "encrypt", "LocalHSM", KEY_32, "ECB", "NoPadding", "0011223344556677");
    }

    @Test
    void decrypt() {
        // Inverse of the second encrypt case, so the two must change together.
        check("OK", "0011223344556677", "decrypt", "LocalHSM", KEY_32, "ECB", "NoPadding", "31A7364CAC91CA39");
    }

    @Test
    void hmac() {
        check("OK", HMAC_SHA256, "hmac", "LocalHSM", KEY_48, "HmacSHA256", "hello");
    }

    @Test
    void cloudHsmUsesTheKeyUnderItsLabel() {
        // The expected outputs equal the LocalHSM ones for KEY_48, so these pass only while the
        // key file gives payments that key.
        check("OK", "CFDDB50178F9CC12", "encrypt", "CloudHSM", "payments", "ECB", "PKCS5Padding", "48656C6C6F");
        check("OK", "48656C6C6F", "decrypt", "CloudHSM", "payments", "ECB", "PKCS5Padding", "CFDDB50178F9CC12");
        check("OK", HMAC_SHA256, "hmac", "CloudHSM", "payments", "HmacSHA256", "hello");
        // A label the key file lacks yields no key, which is answered with FAILED rather than
        // ending the program.
        check("FAILED", "No key given", "encrypt", "CloudHSM", "unknown", "ECB", "PKCS5Padding", "00");
    }

    @Test
    void credentials() throws IOException, InterruptedException {
        check("OK", "Credentials set successfully!", "credentials", "someone", "secret");
        // The new values are still non-null, so other tests can still log in whatever order they
        // run in.
        assertEquals("someone", System.getProperty("HSM_USER"));
        assertEquals("secret", System.getProperty("HSM_PASSWORD"));
        // A fresh JVM that shares only the temp home and has no HSM_ variables must still log out
        // with exit code 0.
        assertTrue(run(0, home.toString(), "logout").contains("Logout successfully!"));
    }

    @Test
    void logout() {
        check("OK", "Logout successfully!", "logout");
    }

    @Test
    void errorsAreAnsweredWithFailed() {
        // Only five arguments follow encrypt, one fewer than the other encrypt calls give.
        check("FAILED", "Not enough arguments", "encrypt", "LocalHSM", KEY_48, "ECB", "PKCS5Padding");
        check("FAILED", "HSM is not supported", "hmac", "OtherHSM", KEY_48, "HmacSHA256", "hello");
        check("FAILED", "Method not found", "sign");
        // Data not made with KEY_48 decrypts to bytes whose padding fails; the answer is the JDK's
        // BadPaddingException message, passed through unchanged.
        check("FAILED", "Given final block not properly padded. Such issues can arise if a bad key is used during "
                + "decryption.", "decrypt", "LocalHSM", KEY_48, "ECB", "PKCS5Padding", "0011223344556677");
    }

    /** The answers that end the program with exit code 1, run in a child JVM without HSM credentials. */
    @Test
    void exitsWithOne() throws IOException, InterruptedException {
        // XYZ contains characters that are not hex digits.
        assertExit("Key format must be hexadecimal", "encrypt", "LocalHSM", "XYZ", "ECB", "NoPadding", "00");
        // Four hex digits, below the 32 the message asks for.
        assertExit("Key length must be 32 hex", "hmac", "LocalHSM", "0123", "HmacSHA256", "hello");
        // The child has no HSM_ properties or variables, so the CloudHSM login fails.
        assertExit("HSM_USER and HSM_PASSWORD must be set", "hmac", "CloudHSM", "payments", "HmacSHA256", "hello");
    }

    private static void assertExit(String message, String... args) throws IOException, InterruptedException {
        // The path none keeps the child away from the temp home the in-process tests use.
        String answer = run(1, "none", args);
        // The child's output is the failure message, so a mismatch shows what was printed.
        assertTrue(answer.contains("\"FAILED\"") && answer.contains(message), answer);
    }

    /** Runs the program in a child JVM with this home and no HSM_ environment variables; returns what it prints. */
    private static String run(int exit, String home, String... args) throws IOException, InterruptedException {
        // The same java binary and class path, so the child loads the same Main and stub classes.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "hsm.Main");
        builder.command().addAll(List.of(args));
        // Removes inherited HSM_ variables so that the stub's environment fallback finds none.
        builder.environment().keySet().removeIf(name -> name.startsWith("HSM_"));
        Process process = builder.start();
        // Standard output is read to the end before waitFor, so a child that fills the pipe cannot
        // block forever.
        String answer = new String(process.getInputStream().readAllBytes());
        assertEquals(exit, process.waitFor());
        return answer;
    }
}
