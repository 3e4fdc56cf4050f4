package org.raltano.nglite.util;

import android.util.Log;

/**
 * Writes messages to android.util.Log under one tag. A message is formatted with String.format
 * only when arguments are given, so a plain message may hold any character.
 */
public class Logger {
    private static final String TAG = "NGLite";

    public void v(String format, Object... args) {
        Log.v(TAG, toMessage(format, args));
    }

    public void i(String format, Object... args) {
        Log.i(TAG, toMessage(format, args));
    }

    public void w(String format, Object... args) {
        Log.w(TAG, toMessage(format, args));
    }

    public void e(Throwable t, String format, Object... args) {
        Log.e(TAG, toMessage(format, args), t);
    }

    private static String toMessage(String format, Object... args) {
        return args.length > 0 ? String.format(format, args) : format;
    }
}
