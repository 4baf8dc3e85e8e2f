/*
 * Turns waterfall bus events into WaterfallReport entries added to the JsonReporter. The first
 * item attempt for a waterfall sid opens a TimeRecord in _attempts and reports WaterfallStarted,
 * and later attempts for that sid only raise its count. onItemReady or onWaterfallFailed removes
 * the record, stamps the finish time and reports WaterfallFilled or WaterfallNotFilled with the
 * count and latency. A ready or failed event whose sid has no record produces no report, at most
 * an error log.
 */
package by.pellevan.med.log;

import android.os.SystemClock;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMed;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

import java.util.HashMap;

public final class WaterfallReporter extends WaterfallBus.Listener {
    private final JsonReporter _reporter;
    private final Registry _registry;

    /**
     * Keyed by waterfall sid, it holds only waterfalls that have started and have not yet filled
     * or failed.
     */
    private final HashMap<String, TimeRecord> _attempts = new HashMap<>();

    public WaterfallReporter(final JsonReporter reporter, final Registry registry) {
        super();
        _reporter = reporter;
        _registry = registry;
    }

    @Override
    public void onWaterfallFailed(final String waterfallSid, final int code, final String message) {
        final TimeRecord timeRecord = _attempts.get(waterfallSid);
        if (timeRecord == null) {
            // codes -203..-201 end a waterfall that may never have started
            if (code >= ErrorCodes.WATERFALL_NOFILL || code < ErrorCodes.WATERFALL_ADTYPE_MISMATCH) {
                _registry.serverLog.logError(ErrorCodes.REPORT_ERROR,
                        "Got onWaterfallFailed event, but can't find waterfall started record");
            }
            return;
        }

        // The record is removed before reporting, so a second terminal event for the same sid
        // finds nothing and only logs.
        _attempts.remove(waterfallSid);
        timeRecord.attemptFinish = SystemClock.uptimeMillis();

        _reporter.add(report(WaterfallReport.Status.WaterfallNotFilled, waterfallSid)
                .withAttemptsCount(timeRecord.attemptsCount)
                .withLatency(timeRecord.getLatency())
                .build());
    }

    @Override
    public void onItemAttempt(final LineItem item) {
        final TimeRecord timeRecord = _attempts.get(item.getWaterfallId());
        if (timeRecord == null) {
            final TimeRecord record = new TimeRecord();
            // uptimeMillis is a monotonic clock, so wall-clock changes do not distort the latency.
            record.attemptStart = SystemClock.uptimeMillis();
            record.attemptsCount = 1;
            _attempts.put(item.getWaterfallId(), record);
            _reporter.add(report(WaterfallReport.Status.WaterfallStarted, item.getWaterfallId())
                    .build());
        }
        else {
            timeRecord.attemptsCount += 1;
        }
    }

    @Override
    public void onItemReady(final LineItem item) {
        final TimeRecord timeRecord = _attempts.get(item.getWaterfallId());
        if (timeRecord == null) {
            _registry.serverLog.logError(item, ErrorCodes.REPORT_ERROR,
                    "Got onItemReady event, but can't find waterfall started record");
            return;
        }

        _attempts.remove(item.getWaterfallId());
        timeRecord.attemptFinish = SystemClock.uptimeMillis();

        _reporter.add(report(WaterfallReport.Status.WaterfallFilled, item.getWaterfallId())
                .withLineItem(item)
                .withAttemptsCount(timeRecord.attemptsCount)
                .withLatency(timeRecord.getLatency())
                .build());
    }

    /**
     * Shared start of every report: status, sid, current epoch-second timestamp, session id and
     * seq from Session, and the SDK version.
     */
    private WaterfallReport.Builder report(
            final WaterfallReport.Status status,
            final String waterfallSid
    ) {
        return new WaterfallReport.Builder(status)
                .withWaterfall(waterfallSid)
                .withTimestampNow()
                .withSession(Session.getSessionId(), Session.getNextSeq())
                .withSdkVersion(SayMed.SDK_VERSION);
    }

    private static final class TimeRecord {
        long attemptStart;
        long attemptFinish;
        int attemptsCount = 1;

        int getLatency() {
            // For example, a start of 10,000 and a finish of 10,420 give 420 ms, narrowed to int.
            return (int)(attemptFinish - attemptStart);
        }
    }
}
