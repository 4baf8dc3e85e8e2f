package by.pellevan.med;

import android.util.Log;

/**
 * Default log levels.
 *
 * <p>
 *     Define log level for SayKit outputs
 * </p>
 */
public enum LogLevel {
    /**
     * Complete logging.
     */
    Info,
    /**
     * Report only warnings and errors.
     */
    Warning,
    /**
     * Report only errors.
     */
    Error,
    /**
     * No logging.
     */
    Off;

    /**
     * Returns LogLevel by integer value.
     * @return Instance of LogLevel or {@link LogLevel#Info} if passed value less than 0 or {@link LogLevel#Off} if passed value greater than value for {@link LogLevel#Off}.
     */
    public static LogLevel valueOf(int value) {
        // Out-of-range values clamp instead of failing: -1 gives Info and 7 gives Off. Otherwise
        // the value is the declaration index, so reordering constants changes the mapping.
        if (value < 0) {
            Log.e("SayMed", "LogLevel value can't be less then zero.");
            return Info;
        }
        LogLevel[] values = values();
        if (value >= values.length) {
            Log.e("SayMed", String.format("LogLevel value can't be greater then %d.", values.length - 1));
            return Off;
        }
        return values[value];
    }

}
