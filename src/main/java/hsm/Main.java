/*
 * Runs one HSM operation chosen by the first command-line argument and hands the remaining
 * arguments, by position, to a DESCipher. Each path reports its result through
 * Messages.printMessage with an OK or FAILED status.
 */
package hsm;

import hsm.cipher.DESCipher;
import hsm.constants.Messages;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import static hsm.constants.Constants.DECRYPT;
import static hsm.constants.Constants.ENCRYPT;
import static hsm.constants.Constants.FAILED;
import static hsm.constants.Constants.HMAC;
import static hsm.constants.Constants.HSMSupported;
import static hsm.constants.Constants.LOGOUT;
import static hsm.constants.Constants.SET_CREDENTIALS;

public class Main {

    public static void main(String @NotNull [] args) {
        // With no arguments at all the process exits with status 1, while a short argument list
        // for a known command only prints FAILED and lets main return normally.
        if (args.length < 1) {
            Messages.printMessage(FAILED, "Not enough arguments");
            System.exit(1);
        }
        switch (args[0]) {
            case HMAC -> {
                // Expected layout: hmac <hsm> <key> <algorithm> <message>, five arguments in all.
                if (args.length < 5) {
                    Messages.printMessage(FAILED, "Not enough arguments");
                    // break leaves the switch; arrow cases never fall through, so nothing else
                    // runs.
                    break;
                }
                if (!HSMSupported.contains(args[1])) {
                    Messages.printMessage(FAILED, "HSM is not supported");
                    break;
                }
                // Passing "CloudHSM" as the HSM makes the constructor log in before any key is
                // built.
                DESCipher cypher = new DESCipher(args[1], args[2]);
                cypher.hmac(args[3], args[4]);
            }
            case ENCRYPT, DECRYPT -> {
                // Expected layout: encrypt|decrypt <hsm> <key> <mode> <padding> <hex data>, six
                // arguments in all.
                if (args.length < 6) {
                    Messages.printMessage(FAILED, "Not enough arguments");
                    break;
                }
                if (!HSMSupported.contains(args[1])) {
                    Messages.printMessage(FAILED, "HSM is not supported");
                    break;
                }
                DESCipher cypher = new DESCipher(args[1], args[2]);
                if (Objects.equals(args[0], ENCRYPT)) {
                    cypher.encrypt(args[3], args[4], args[5]);
                } else {
                    cypher.decrypt(args[3], args[4], args[5]);
                }
            }
            case SET_CREDENTIALS -> {
                if (args.length < 3) {
                    Messages.printMessage(FAILED, "Not enough arguments");
                    break;
                }
                DESCipher.setCredentials(args[1], args[2]);
            }
            case LOGOUT -> {
                // The no-argument constructor only logs in, which sets the provider that logout
                // needs.
                DESCipher cypher = new DESCipher();
                cypher.logout();
            }
            default -> Messages.printMessage(FAILED, "Method not found");
        }
    }
}
