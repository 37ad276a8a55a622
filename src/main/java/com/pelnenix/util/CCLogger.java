/*
 * Logs at error level; String.valueOf turns a null message into "null".
 */
package com.pelnenix.util;

import android.util.Log;

public class CCLogger {
    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
