/*
 * Handler for one looper that logs any Exception a message throws instead of letting it escape
 * dispatch.
 */
package by.pellevan.med.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import by.pellevan.med.log.ServerLog;

public class MedHandler extends Handler {

    private final ServerLog _serverLog;
    private final long _threadId;

    public MedHandler(Looper looper, ServerLog serverLog) {
        super(looper);
        _threadId = looper.getThread().getId();
        _serverLog = serverLog;
    }

    /**
     * Runs inline when called on the looper's thread, matched by thread id, and posts otherwise.
     */
    public void tryDeliverImmediate(Runnable runnable) {
        if (Thread.currentThread().getId() == _threadId) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            _serverLog.logException(e, "MedHandler.dispatchMessage");
        }
    }
}
