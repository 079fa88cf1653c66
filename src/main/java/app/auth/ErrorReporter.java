/*
 * Turns errors into channel failures. Each code is a string key of errorMessages, and its value
 * becomes the default message. sendServerError maps the listed negative ServerException codes to
 * channel codes and passes known positive server codes through.
 */
package app.auth;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import com.lorrinor.server.ServerException;

public final class ErrorReporter {
    public static final HashMap<String, String> errorMessages = new HashMap<>() {{
        put("1", "data_error");
        put("2", "upload_failed");
        put("3", "over_upload_limit");
        put("40", "sign_in_error");
        put("41", "email_already_exist");
        put("42", "email_not_exist");
        put("43", "plate_already_exist");
        put("44", "car_out_of_number");
        put("50", "not_enough_capacity");
        put("51", "not_enough_level");
        put("100", "purchase_failed");
        put("500", "file_not_exists");
        put("-10000", "response_data_error");
        put("-10001", "no_connection");
        put("-10002", "timeout");
        put("-10003", "image_upload_failed");
        put("-10004", "connection_lost");
        put("-10005", "server_failed");
        put("-30000", "certificate_fail");
        put("-999999", "unknown_error");
    }};

    public static void sendServerError(MethodChannel.Result result, ServerException e) {
        // Example: errorCode -7 becomes code "-10002" with message "timeout", and -4 and -2 both
        // become "-30000".
        switch (e.errorCode) {
            case -10:
            case -9:
            case -8:
            case -6:
                sendError("-10005", null, result);
                break;
            case -7:
                sendError("-10002", null, result);
                break;
            case -5:
                sendError("1", null, result);
                break;
            case -4:
            case -2:
                sendError("-30000", null, result);
                break;
            case -3:
                sendError("40", null, result);
                break;
            case -1:
                sendError("-10001", null, result);
                break;
            default:
                // Server status codes the channel knows (1, 40, 41, 42 ...) pass through as they are.
                if (e.errorCode > 0 && errorMessages.containsKey(String.valueOf(e.errorCode))) {
                    sendError(String.valueOf(e.errorCode), null, result);
                    break;
                }
                // Any other code, such as 0, an unlisted negative code or a positive code with no
                // entry, reports "-999999" with the exception's message; if that message is null,
                // sendError falls back to "unknown_error".
                sendError("-999999", e.getMessage(), result);
                break;
        }
    }

    public static void sendError(String code, String extraMessage, MethodChannel.Result result) {
        // A code missing from the table gives null here, so the message stays null unless
        // extraMessage is given.
        String value = errorMessages.get(code);
        if (extraMessage == null) {
            extraMessage = value;
        }
        // No details object is sent, so only the code and the message reach the Dart side.
        result.error(code, extraMessage, null);
    }
}
