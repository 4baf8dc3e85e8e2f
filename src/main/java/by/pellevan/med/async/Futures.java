/*
 * Builds finished or timed futures on a MedHandler by completing a fresh HandlerPromise and
 * handing out its future.
 */
package by.pellevan.med.async;

public class Futures {

    /**
     * Milliseconds a failure with no continuation waits before HandlerFuture throws it on the
     * handler's thread.
     */
    static final long UNHANDLED_FAILURE_DELAY = 5000;

    public static <E> Future<E> result(E result, MedHandler handler) {
        HandlerPromise<E> promise = new HandlerPromise<E>(handler);
        try {
            promise.resolve(result);
        } catch (AlreadyFinishedException e) {}
        return promise.getFuture();
    }

    /**
     * Resolves after the given delay on the handler's thread.
     */
    public static Future<Void> delay(long delayMillis, MedHandler handler) {
        // A zero or negative delay skips scheduling and resolves with null through result.
        if (delayMillis <= 0) {
            return result(null, handler);
        }
        final HandlerPromise<Void> promise = new HandlerPromise<Void>(handler);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    promise.resolve(null);
                } catch (AlreadyFinishedException ignored) {
                }
            }
        }, delayMillis);
        return promise.getFuture();
    }

    /**
     * A failure that no mapping handles is raised on the handler after {@link #UNHANDLED_FAILURE_DELAY}.
     */
    public static <E> Future<E> reject(Exception e, MedHandler handler) {
        HandlerPromise<E> promise = new HandlerPromise<E>(handler);
        try {
            promise.reject(e);
        } catch (AlreadyFinishedException ignored) {
        }
        return promise.getFuture();
    }

}
