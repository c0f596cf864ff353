/*
 * Thin wrapper through which every class logs to logcat under the one TAG.
 */
package com.sydalio.android;

/**
 * Writes formatted messages to android.util.Log under one tag.
 */
final class Log
{
    static final String TAG = "ScreenTagManager";

    private Log()
    {
    }

    static void info(String format, Object... args)
    {
        // The text always goes through String.format, so a literal percent sign must be written as
        // %%.
        android.util.Log.i(TAG, String.format(format, args));
    }

    /**
     * Where the last argument is a Throwable, it is passed on as the throwable.
     */
    static void error(String format, Object... args)
    {
        Object last = args.length > 0 ? args[args.length - 1] : null;
        android.util.Log.e(TAG, String.format(format, args), last instanceof Throwable ? (Throwable)last : null);
    }
}
