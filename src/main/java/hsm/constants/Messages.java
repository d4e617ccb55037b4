/*
 * Prints one JSON object to standard output, holding the given status and data under the shared
 * field-name constants.
 */
package hsm.constants;

import org.json.JSONObject;

import static hsm.constants.Constants.DATA_FIELD;
import static hsm.constants.Constants.STATUS_FIELD;

public class Messages {

    public static void printMessage(String status, String data) {
        System.out.println(new JSONObject().put(STATUS_FIELD, status).put(DATA_FIELD, data));
    }
}
