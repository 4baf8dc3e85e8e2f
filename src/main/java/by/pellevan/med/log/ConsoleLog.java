/*
 * Writes SDK messages to Android logcat under one tag. Any message whose level is declared before
 * the level set by init is dropped, and that level defaults to Info.
 */
package by.pellevan.med.log;

import android.util.Log;

import androidx.annotation.NonNull;

import by.pellevan.med.LogLevel;

public final class ConsoleLog {
    public static final String TAG = "SayMed";

    @NonNull private static LogLevel _level = LogLevel.Info;

    public ConsoleLog() {}

    public static void init(@NonNull LogLevel level) {
        _level = level;
    }

    public static void log(@NonNull LogLevel level, @NonNull String message) {
        // Enum compareTo follows the declaration order of LogLevel.
        if (level.compareTo(_level) < 0) return;

        switch (level) {
            case Warning:
                Log.w(TAG, message);
                break;
            case Error:
            case Off:
                // A message logged at Off is written as an error.
                Log.e(TAG, message);
                break;
            default:
                // Levels other than Warning, Error and Off, such as Info, go to debug output.
                Log.d(TAG, message);
                break;
        }
    }

    public static void log(@NonNull LogLevel level, @NonNull String message, @NonNull Throwable t) {
        if (level.compareTo(_level) < 0) return;

        switch (level) {
            case Warning:
                Log.w(TAG, message, t);
                break;
            case Error:
            case Off:
                Log.e(TAG, message, t);
                break;
            default:
                Log.d(TAG, message, t);
                break;
        }
    }
}
