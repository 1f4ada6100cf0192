/*
 * Maps a download-library error value to a user-facing string from the application's string
 * resources. No error and an aborted request give empty text; anything unmapped gives a generic
 * message and is also reported to the error tracker.
 */
package com.garsatro.apdk.networking;

import android.content.Context;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.R;
import com.garsatro.downloadlibrary.AssetError;
import com.rollbar.android.Rollbar;

/**
 * Class that translates an error to the message that appears on the screen.
 *
 */
@SuppressWarnings("SpellCheckingInspection")
public class ErrorTranslator {

    /**
     * Gets the correct message for an error code.
     * @param error Error code to be translated
     * @return Message for error code
     */
    public static String getErrorString(AssetError error) {
        String message;

        // Strings are resolved through the application-wide context, so the application instance
        // must exist before any call.
        Context context = Application.getInstance();

        // A null error gets the same generic message as an unmapped value but, unlike the default
        // branch, reports nothing.
        if (error == null) {
            message = context.getString(R.string.error_message_unspecified_error);
        } else {
            switch (error) {
                // Both no-error and aborted yield an empty string, not null, so nothing visible is
                // shown for them.
                case ERROR_NONE:
                    message = "";
                    break;
                case ABORTED:
                    message = "";
                    break;
                case NETWORK_ERROR:
                    message = context.getString(R.string.error_message_network_error);
                    break;
                case BAD_REQUEST:
                    message = context.getString(R.string.error_message_bad_request);
                    break;
                case SERVER_ERROR:
                    message = context.getString(R.string.error_message_server_error);
                    break;
                case PARSE_ERROR:
                    message = context.getString(R.string.error_message_parse_error);
                    break;
                case NO_CONNECTION:
                    message = context.getString(R.string.error_message_no_connection);
                    break;
                case TIMEOUT:
                    message = context.getString(R.string.error_message_timeout);
                    break;
                case MEMORY_ERROR:
                    message = context.getString(R.string.error_message_memory_error);
                    break;
                default:
                    // Reporting is skipped when the tracker was not set up, so an unknown value
                    // still yields the generic message without failing.
                    if (Rollbar.isInit()) {
                        Rollbar.reportMessage("Unknown error detected");
                    }
                    message = context.getString(R.string.error_message_unspecified_error);
                    break;
            }
        }

        return message;
    }
}
