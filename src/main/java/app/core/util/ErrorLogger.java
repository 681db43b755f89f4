package app.core.util;

import android.util.Log;

/**
 * Writes caught exceptions and messages to the Android log.
 */
public class ErrorLogger {

    public static final String TAG = "ErrorLogger";

    public static void log(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logException(Exception e) {
        log(e);
    }

    public static void logMessage(String message) {
        Log.i(TAG, message);
    }
}
