/*
 * Batches event and error reports and sends them through the ServerFacade, doing all batching on
 * the thread of the given looper; calls from other threads are posted to its handler. The first
 * report of an empty batch flushes at once if the previous flush was over 10 seconds ago.
 * Otherwise it schedules a flush 10 seconds later, so a burst goes out together. Non-event reports
 * also feed 30-second counters over a 90-second window; above 20 per minute, error reports stop
 * for good while events continue. Nothing is sent until setServerFacade and init have run.
 */
package by.pellevan.med.log;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.plugins.PluginLog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public final class ServerLog extends WaterfallBus.Listener implements PluginLog {
    private static final long FLUSH_INTERVAL_MS = 10_000;
    /**
     * The error rate is measured over 90,000 ms.
     */
    private static final long RATE_WINDOW_MS = FLUSH_INTERVAL_MS * 9;
    /**
     * A new counter bucket opens when the latest one is more than 30,000 ms old.
     */
    private static final long COUNTER_WINDOW_MS = FLUSH_INTERVAL_MS * 3;

    private static final long MIN_TIME_TO_KILL_MS = 30_000;
    /**
     * 20 errors per minute expressed per ms, about 0.000333.
     */
    private static final float MAX_ERROR_RATE = 20.f / 60_000.f;

    @NonNull private final ArrayList<CustomReport> _reports = new ArrayList<>();

    /**
     * Zero until the first flush, so the first report normally flushes immediately.
     */
    private long _lastFlushTimeMs = 0;

    private final Runnable _flushOp = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    /**
     * Error counter buckets, oldest first; only doReport and the methods it calls change them.
     */
    private LinkedList<Counter> _currentWindow = new LinkedList<>();
    /**
     * Volatile because the log methods read it on the caller's thread while it is set on the
     * looper thread; once set, it is never cleared.
     */
    private volatile boolean _killErrorReports = false;
    /**
     * Time of the first handled report; the kill switch cannot trip in the first 30 s after it.
     */
    private long _logStartTimeMs = 0;

    @NonNull private final Handler _handler;

    /**
     * Id of the looper's thread, compared in report to decide whether to post.
     */
    private final long _threadId;

    private ServerFacade _serverFacade;
    private boolean _isInitialized;

    public ServerLog(@NonNull final Looper looper) {
        _threadId = looper.getThread().getId();
        _handler = new Handler(looper);
    }

    /**
     * Needs to be set before init, because flush sends through this facade.
     */
    public void setServerFacade(final ServerFacade serverFacade) {
        _serverFacade = serverFacade;
    }

    public void init() {
        _isInitialized = true;
        // Reports queued before init are kept and sent here; until then flush returns without
        // sending.
        flush();
    }

    public void logEvent(@NonNull final String message) {
        ConsoleLog.log(LogLevel.Info, message);

        // Events skip the kill-switch check, so they are still sent after error reports stop.
        @NonNull CustomReport report = reportBuilder(ErrorCodes.EVENT)
                .withMessage(message)
                .build();
        report(report);
    }

    public void logException(@NonNull final Throwable exception, @NonNull final String method) {
        // Crashlytics and console logging happen even when the kill switch is on; only the server
        // report is dropped.
        FirebaseCrashlytics.getInstance().recordException(exception);
        ConsoleLog.log(LogLevel.Error, method, exception);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(ErrorCodes.UNKNOWN)
                .withException(exception)
                .withMethod(method)
                .build();
        report(report);
    }

    public void logException(final int code, @NonNull final Throwable exception, @NonNull final String method) {
        FirebaseCrashlytics.getInstance().recordException(exception);
        ConsoleLog.log(LogLevel.Error, method, exception);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(code)
                .withException(exception)
                .withMethod(method)
                .build();
        report(report);
    }

    public void logError(final int code, @NonNull final String message) {
        ConsoleLog.log(LogLevel.Error, message);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(code)
                .withMessage(message)
                .build();
        report(report);
    }

    public void logError(final int code, @NonNull final String message, @NonNull final Throwable exception, @NonNull final String method) {
        FirebaseCrashlytics.getInstance().recordException(exception);
        ConsoleLog.log(LogLevel.Error, message, exception);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(code)
                .withMessage(message)
                .withException(exception)
                .withMethod(method)
                .build();
        report(report);
    }

    public void logError(@NonNull final PluginNetwork network, final int code, @NonNull final String message, @NonNull final Throwable exception, @NonNull final String method) {
        FirebaseCrashlytics.getInstance().recordException(exception);
        ConsoleLog.log(LogLevel.Error, message, exception);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(code, network)
                .withMessage(message)
                .withException(exception)
                .withMethod(method)
                .build();
        report(report);
    }

    @Override
    public void logError(@NonNull final LineItem lineItem, final int code, @NonNull final String message) {
        ConsoleLog.log(LogLevel.Error, message);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(code, lineItem)
                .withMessage(message)
                .build();
        report(report);
    }

    @Override
    public void logException(@NonNull final LineItem lineItem, @Nullable final Throwable exception, @NonNull final String method) {
        FirebaseCrashlytics.getInstance().recordException(exception);
        ConsoleLog.log(LogLevel.Error, "", exception);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(ErrorCodes.UNKNOWN, lineItem)
                .withException(exception)
                .withMethod(method)
                .build();
        report(report);
    }

    @Override
    public void logException(@NonNull final PluginNetwork network, @Nullable final Throwable exception, @NonNull final String method) {
        FirebaseCrashlytics.getInstance().recordException(exception);
        ConsoleLog.log(LogLevel.Error, "", exception);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(ErrorCodes.UNKNOWN, network)
                .withException(exception)
                .withMethod(method)
                .build();
        report(report);
    }

    @Override
    public void logError(@NonNull final PluginNetwork pluginNetwork, final int code, @NonNull final String message) {
        ConsoleLog.log(LogLevel.Error, message);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(code, pluginNetwork)
                .withMessage(message)
                .build();
        report(report);
    }

    @Override
    public void logEvent(@NonNull final LineItem lineItem, @NonNull final String message) {
        ConsoleLog.log(LogLevel.Info, message);

        @NonNull CustomReport report = reportBuilder(ErrorCodes.EVENT, lineItem)
                .withMessage(message)
                .build();
        report(report);
    }

    @Override
    public void logEvent(@NonNull final PluginNetwork pluginNetwork, @NonNull final String message) {
        ConsoleLog.log(LogLevel.Info, message);

        @NonNull CustomReport report = reportBuilder(ErrorCodes.EVENT, pluginNetwork)
                .withMessage(message)
                .build();
        report(report);
    }

    @Override
    public void onWaterfallFailed(@NonNull final String waterfallId, final int code, @NonNull final String message) {
        ConsoleLog.log(LogLevel.Error, message);

        if(_killErrorReports) {
            return;
        }

        @NonNull CustomReport report = reportBuilder(code)
                .withWaterfallId(waterfallId)
                .withMessage(message)
                .build();
        report(report);
    }

    private CustomReport.Builder reportBuilder(final int errorCode) {
        return new CustomReport.Builder(errorCode)
                .withTimestampNow()
                .withSessionId(Session.getSessionId(), Session.getNextSeq())
                .withSdkVersion(SayMed.SDK_VERSION);
    }

    private CustomReport.Builder reportBuilder(final int errorCode, @NonNull final LineItem lineItem) {
        return reportBuilder(errorCode)
                .withLineItem(lineItem)
                .withPluginVersion(LineItemReporter.getPluginVersion(lineItem), LineItemReporter.getNetworkSdkVersion(lineItem));
    }

    private CustomReport.Builder reportBuilder(final int errorCode, final @NonNull PluginNetwork pluginNetwork) {
        return reportBuilder(errorCode)
                .withNetwork(pluginNetwork)
                .withPluginVersion(LineItemReporter.getPluginVersion(pluginNetwork), LineItemReporter.getNetworkSdkVersion(pluginNetwork));
    }

    private void report(@NonNull final CustomReport report) {
        // On the looper thread the report is handled synchronously; from other threads it is
        // posted, so the queue and the counters are touched from one thread.
        if(_threadId == Thread.currentThread().getId()) {
            doReport(report);
            return;
        }

        _handler.post(new Runnable() {
            @Override
            public void run() {
                doReport(report);
            }
        });
    }

    private void doReport(@NonNull final CustomReport report) {
        if(_logStartTimeMs == 0) {
            _logStartTimeMs = SystemClock.elapsedRealtime();
        }

        // Checked again here because reports posted from other threads may have been built before
        // the switch was set.
        if(skipReport(report)) {
            return;
        }

        try {
            // Counted before the rate check so this error is included in it.
            countErrorReport(report);

            _reports.add(report);

            checkErrorRate();

            // The kill path in checkErrorRate flushes, which can empty the list.
            if (_reports.isEmpty()) {
                return;
            }

            // Only the first report of a new batch schedules work. Either it flushes now, if the
            // last flush was more than 10 s ago, or a flush runs 10 s later and collects every
            // report added meanwhile.
            if (_reports.size() == 1) {
                if (_lastFlushTimeMs + FLUSH_INTERVAL_MS < SystemClock.elapsedRealtime()) {
                    flush();
                } else {
                    _handler.postDelayed(_flushOp, FLUSH_INTERVAL_MS);
                }
            }
        }
        catch (final Exception exception) {
            ConsoleLog.log(LogLevel.Error, "", exception);
        }
    }

    private boolean skipReport(@NonNull final CustomReport report) {
        return _killErrorReports && report.getErrorCode() != ErrorCodes.EVENT;
    }

    private void countErrorReport(@NonNull final CustomReport report) {
        if(report.getErrorCode() == ErrorCodes.EVENT) {
            return;
        }

        final long curTime = SystemClock.elapsedRealtime();

        if(_currentWindow.isEmpty()) {
            _currentWindow.add(new Counter(curTime, 1));
            return;
        }

        @NonNull Counter windowCounter = _currentWindow.getLast();
        // A bucket covers 30 s from its first error: errors at 0 s, 10 s and 35 s give the buckets
        // (0 s, 2) and (35 s, 1).
        if(curTime - windowCounter.startTimeMs > COUNTER_WINDOW_MS) {
            _currentWindow.add(new Counter(curTime, 1));
            return;
        }

        windowCounter.counter++;
    }

    private void checkErrorRate() {
        if(_killErrorReports) {
            return;
        }

        final long curTimeMs = SystemClock.elapsedRealtime();

        // Drops buckets that started more than 90 s ago.
        while (!_currentWindow.isEmpty()) {
            Counter first = _currentWindow.getFirst();

            if (first.startTimeMs + RATE_WINDOW_MS >= curTimeMs) {
                break;
            }

            _currentWindow.removeFirst();
        }

        if(_currentWindow.isEmpty()) {
            return;
        }

        if(curTimeMs - _logStartTimeMs < RATE_WINDOW_MS / 3) {
            return;
        }

        @NonNull Counter first = _currentWindow.getFirst();
        final long windowTimeMs = curTimeMs - first.startTimeMs;
        // The span must be at least 15 s, so a few errors are not divided by a tiny time.
        if(windowTimeMs < RATE_WINDOW_MS / 6) {
            return;
        }

        double errorCount = 0;
        for(Counter counter : _currentWindow) {
            errorCount += counter.counter;
        }

        // The rate is errors per ms over the span from the oldest bucket start. 12 errors over
        // 30,000 ms is 0.0004, above the limit of about 0.000333, and the message then reads 24
        // per minute against 20.
        final double rate = errorCount / windowTimeMs;

        if(rate > MAX_ERROR_RATE) {
            _killErrorReports = true;

            long killReportRate = (long)((rate * 60) * 1000);
            String message = String.format(Locale.ENGLISH, "Error rate (%d error per minute) is more then %d", killReportRate, (long)(MAX_ERROR_RATE * 60 * 1000));
            @NonNull CustomReport report = reportBuilder(ErrorCodes.LOG_KILL_SWITCH)
                    .withMessage(message)
                    .build();
            // Added directly, bypassing skipReport, and flushed at once so the server receives the
            // switch report even though later errors are dropped.
            _reports.add(report);

            flush();
        }
    }

    public void flush() {
        if(!_isInitialized) {
            return;
        }

        if (_reports.isEmpty()) {
            return;
        }

        // A flush that arrives while a send is in progress is retried 10 s later.
        if (_isFlushing) {
            _handler.postDelayed(_flushOp, FLUSH_INTERVAL_MS);
            return;
        }

        _isFlushing = true;
        _lastFlushTimeMs = SystemClock.elapsedRealtime();

        // The batch is copied and cleared before sending, so reports added during the send go into
        // the next batch. If sendReports throws, the exception is logged and the copied batch is
        // not re-queued.
        final ArrayList<JsonReport> reports = new ArrayList<>(_reports);
        _reports.clear();

        try {
            _serverFacade.sendReports(reports);
        } catch (final Exception exception) {
            ConsoleLog.log(LogLevel.Error, "", exception);
        } finally {
            _isFlushing = false;
        }
    }

    private boolean _isFlushing = false;

    private static final class Counter {
        /**
         * Start of the bucket in elapsed-realtime ms; counter holds the number of errors since
         * then.
         */
        long startTimeMs;
        int counter;

        Counter(final long startTimeMs, final int counter) {
            this.startTimeMs = startTimeMs;
            this.counter = counter;
        }
    }
}
