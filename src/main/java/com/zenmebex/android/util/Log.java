/*
 * Logs a throwable at error level, with its stack trace, under one shared tag.
 */
package com.zenmebex.android.util;

public class Log {
    static final String TAG = "GD";

    public static void printStackTrace(Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
