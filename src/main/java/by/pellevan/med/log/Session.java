/*
 * Supplies the session id and sequence number stamped on every report. The id is resolved once,
 * lazily, with double-checked locking on a volatile field, and then stays fixed for the process.
 * It comes first from a class looked up by reflection, otherwise from a random 16-character
 * string. The sequence is a process-wide atomic counter.
 */
package by.pellevan.med.log;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public final class Session {
    private static final AtomicInteger _seq = new AtomicInteger(0);
    private static volatile String _sessionId;

    public static String getSessionId() {
        if (_sessionId == null) {
            synchronized (Session.class) {
                if (_sessionId == null) {
                    _sessionId = tryGetSayKitSessionId();
                }
                if (_sessionId == null) {
                    _sessionId = generateRandomSessionId();
                }
            }
        }

        return _sessionId;
    }

    public static int getNextSeq() {
        // The first call returns 1, and each call returns a distinct value even across threads.
        return _seq.addAndGet(1);
    }

    @Nullable
    private static String tryGetSayKitSessionId() {
        try {
            // Any failure, such as the class or methods being absent or the result not being a
            // String, returns null so that the random fallback is used.
            Class<?> sayKitEvents = Class.forName("by.pellevan.SayKitEvents");

            Method getInstance = sayKitEvents.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);

            Method getSession = sayKitEvents.getDeclaredMethod("getSession");
            getSession.setAccessible(true);

            Object instance = getInstance.invoke(null);

            String sessionId;
            synchronized (instance) {
                sessionId = (String)getSession.invoke(instance);
            }

            return sessionId;
        } catch (final Exception ignored) {
            return null;
        }
    }

    private static String generateRandomSessionId() {
        final char[] chars = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890".toCharArray();
        final int sessionIdLength = 16;

        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < sessionIdLength; ++i) {
            // Each of the 16 characters is drawn uniformly from the array with Math.random.
            builder.append(chars[(int)(Math.random() * chars.length)]);
        }

        return builder.toString();
    }
}
