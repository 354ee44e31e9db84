package ru.milavex.util;

import android.util.Log;

/**
 * Logcat logger tagged with the simple name of the class it was made for. Messages are
 * String.format patterns when arguments are given.
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void d(String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public void e(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
