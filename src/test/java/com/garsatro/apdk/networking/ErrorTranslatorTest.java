/*
 * Checks that ErrorTranslator.getErrorString gives the empty string for ERROR_NONE and ABORTED,
 * and the matching string resource for every other AssetError; a null error falls back to the
 * unspecified-error message.
 */
package com.garsatro.apdk.networking;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.garsatro.apdk.R;
import com.garsatro.downloadlibrary.AssetError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Errors are translated into the messages the JS API and the web layer show. */
@RunWith(RobolectricTestRunner.class)
public class ErrorTranslatorTest {

    @Test
    public void eachErrorGetsItsMessageAndNoneOrAbortedNoMessage() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("", ErrorTranslator.getErrorString(AssetError.ERROR_NONE));
        assertEquals("", ErrorTranslator.getErrorString(AssetError.ABORTED));
        // The errors array and the messages array are read in parallel: entry i of one belongs
        // with entry i of the other, so both must keep the same order and length.
        AssetError[] errors = {AssetError.NETWORK_ERROR, AssetError.BAD_REQUEST, AssetError.SERVER_ERROR,
                AssetError.PARSE_ERROR, AssetError.NO_CONNECTION, AssetError.TIMEOUT, AssetError.MEMORY_ERROR,
                AssetError.UNSPECIFIED, null};
        int[] messages = {R.string.error_message_network_error, R.string.error_message_bad_request,
                R.string.error_message_server_error, R.string.error_message_parse_error,
                R.string.error_message_no_connection, R.string.error_message_timeout,
                R.string.error_message_memory_error, R.string.error_message_unspecified_error,
                R.string.error_message_unspecified_error};
        for (int i = 0; i < errors.length; i++) {
            // String.valueOf(errors[i]) names the failing case in the assertion message, and gives
            // "null" for the last entry.
            assertEquals(String.valueOf(errors[i]), app.getString(messages[i]), ErrorTranslator.getErrorString(errors[i]));
        }
    }
}
