/*
 * Turns waterfall bus callbacks for each line item into timed line item reports queued on the
 * JsonReporter. A TimeRecord per line item id holds uptime stamps. An attempt opens the record;
 * error, no-fill or expiry close it; a fill keeps it for the show. The show events measure idle
 * time and impression duration against it before a dismissal or a show failure removes it.
 * reportBuilder gives each report the session id, a sequence number, the SDK and plugin versions
 * and a timestamp. When a callback finds no matching start stamp, a REPORT_ERROR goes to the
 * registry's server log and no report is queued.
 */
package by.pellevan.med.log;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.plugins.PluginReg;

import java.util.HashMap;
import java.util.Locale;

public final class LineItemReporter extends WaterfallBus.Listener {
    @NonNull
    private final Registry _registry;

    /**
     * Keyed by line item id. Entries are created by onItemAttempt or onShowRequested and removed
     * on error, no-fill, expiry, dismissal or show failure. Ready and rewarded keep the entry
     * because the show events that follow read it.
     */
    private final HashMap<String, TimeRecord> _timeRecords = new HashMap<>();

    @NonNull
    private final JsonReporter _reporter;

    public LineItemReporter(
            @NonNull final JsonReporter reporter,
            @NonNull final Registry registry ) {
        _reporter = reporter;
        _registry = registry;
    }

    @Override
    public void onItemAttempt(@NonNull final LineItem lineItem) {
        // A repeated attempt for the same id reuses the existing entry. It resets the start time
        // and the rewarded flag but leaves older finish and show stamps in place.
        recordAttemptStarted(lineItem.getId());

        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.AttemptStarted)
                        .build(_registry.serverLog));
    }

    @Override
    public void onItemError(@NonNull final LineItem lineItem, final int errorCode, @NonNull final String message) {
        // A missing plugin goes straight to the server log without a line item report, and the
        // record opened by onItemAttempt is left untouched.
        if(errorCode == ErrorCodes.MISSING_PLUGIN) {
            _registry.serverLog.logError(lineItem, errorCode, message);
            return;
        }

        // The record is read before it is removed so its latency can still be used below; removal
        // happens whether or not a started attempt was found.
        @Nullable final TimeRecord timeRecord = recordAttemptFinished(lineItem.getId());
        removeTimeRecord(lineItem.getId());
        // Null means either no record, or a record with no attempt start, for example one created
        // only by onShowRequested.
        if(timeRecord == null) {
            _registry.serverLog.logError(
                    lineItem,
                    ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "Got item fetch error, but can't find attempt event. %s, code %d, message: %s", lineItem.toString(), errorCode, message));
            return;
        }

        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.AttemptError)
                        .withAttemptLatencyMs(timeRecord.getAttemptLatency())
                        .withError(errorCode, message)
                        .build(_registry.serverLog));
    }

    @Override
    public void onItemNoFill(@NonNull final LineItem lineItem) {
        @Nullable final TimeRecord timeRecord = recordAttemptFinished(lineItem.getId());
        removeTimeRecord(lineItem.getId());
        if(timeRecord == null) {
            _registry.serverLog.logError(
                    lineItem,
                    ErrorCodes.REPORT_ERROR,
                    String.format("Got item nofill, but can't find attempt event. %s", lineItem.toString()));
            return;
        }

        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.AttemptNotFilled)
                        .withAttemptLatencyMs(timeRecord.getAttemptLatency())
                        .build(_registry.serverLog));
    }

    @Override
    public void onItemReady(@NonNull final LineItem lineItem) {
        // Unlike the other attempt outcomes, a fill keeps the record so onShowRequested can
        // measure idle time from this finish stamp.
        @Nullable final TimeRecord timeRecord = recordAttemptFinished(lineItem.getId());
        if(timeRecord == null) {
            _registry.serverLog.logError(
                    lineItem,
                    ErrorCodes.REPORT_ERROR,
                    String.format("Got item fetch ready, but can't find attempt event. %s", lineItem.toString()));
            return;
        }

        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.AttemptFilled)
                        .withAttemptLatencyMs(timeRecord.getAttemptLatency())
                        .build(_registry.serverLog));
    }

    @Override
    public void onItemExpired(@NonNull final LineItem lineItem) {
        // The expiry is stamped on the same record, and the idle time sent is attemptExpired minus
        // attemptFinished: filled at 1250 and expired at 61250 gives 60000.
        @Nullable final TimeRecord timeRecord = recordExpired(lineItem.getId());
        removeTimeRecord(lineItem.getId());
        if(timeRecord == null) {
            _registry.serverLog.logError(
                    lineItem,
                    ErrorCodes.REPORT_ERROR,
                    String.format("Got item expired, but can't find attempt event. %s", lineItem.toString()));
            return;
        }

        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.AttemptExpired)
                        .withIdleTime(timeRecord.getExpiredTimeout())
                        .build(_registry.serverLog));
    }

    @Override
    public void onShowRequested(@NonNull final LineItem lineItem) {
        // Creates a record if none exists, so a show with no prior attempt is still reported, with
        // idle time -1 because attemptFinished is 0. A fill at 1250 followed by a show at 4250
        // gives an idle time of 3000.
        @NonNull final TimeRecord recordItemAttempt = recordShowStarted(lineItem.getId());

        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.ImpStarted)
                        .withIdleTime(recordItemAttempt.getIdleTime())
                        .build(_registry.serverLog));
    }

    @Override
    public void onClick(@NonNull final LineItem lineItem) {
        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.Clicked)
                        .build(_registry.serverLog));
    }

    @Override
    public void onRewarded(@NonNull final LineItem lineItem) {
        // Stamps showFinished at the reward and sets wasRewarded, so the later dismissal neither
        // moves the end time nor sends a second ImpFinished. The record stays for that dismissal
        // to remove.
        @Nullable TimeRecord recordItemShown = recordRewarded(lineItem.getId());
        if(recordItemShown == null) {
            _registry.serverLog.logError(
                    lineItem,
                    ErrorCodes.REPORT_ERROR,
                    String.format("Got item rewarded event, but can't find start show event. %s", lineItem.toString()));
            return;
        }

        // Rewarded ads get an extra RewardedCompleted report before ImpFinished; each of the two
        // reports takes its own sequence number from reportBuilder.
        if (lineItem.getAdType() == AdType.Rewarded) {
            _reporter.add(
                    reportBuilder(lineItem)
                            .withStatus(LineItemReport.Status.RewardedCompleted)
                            .withImpressionDurationMs(recordItemShown.getShowDuration())
                            .build(_registry.serverLog));
        }

        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.ImpFinished)
                        .withImpressionDurationMs(recordItemShown.getShowDuration())
                        .build(_registry.serverLog));
    }

    @Override
    public void onDismissed(@NonNull final LineItem lineItem) {
        // If the show was rewarded, recordShowFinished returns the record without changing
        // showFinished; the record is removed in either case.
        @Nullable final TimeRecord recordItemShown = recordShowFinished(lineItem.getId());
        removeTimeRecord(lineItem.getId());
        if(recordItemShown == null) {
            _registry.serverLog.logError(
                    lineItem,
                    ErrorCodes.REPORT_ERROR,
                    String.format("Got item shown event, but can't find start show event. %s", lineItem.toString()));
            return;
        }

        // ImpFinished for this show was already sent by onRewarded.
        if(recordItemShown.wasRewarded) {
            return;
        }

        // A rewarded ad dismissed before any reward is reported as skipped, with the duration
        // running from show start to dismissal.
        if (lineItem.getAdType() == AdType.Rewarded) {
            _reporter.add(
                    reportBuilder(lineItem)
                            .withStatus(LineItemReport.Status.RewardedSkipped)
                            .withImpressionDurationMs(recordItemShown.getShowDuration())
                            .build(_registry.serverLog));
        }

        _reporter.add(
                reportBuilder(lineItem)
                        .withStatus(LineItemReport.Status.ImpFinished)
                        .withImpressionDurationMs(recordItemShown.getShowDuration())
                        .build(_registry.serverLog));
    }

    @Override
    public void onShowFailed(@NonNull final LineItem lineItem, final int errorCode, @NonNull final String message) {
        final TimeRecord recordItemShown = recordShowFinished(lineItem.getId());
        removeTimeRecord(lineItem.getId());
        // Without a started show, the original error code and message go to the server log rather
        // than REPORT_ERROR.
        if(recordItemShown == null) {
            _registry.serverLog.logError(lineItem, errorCode, message);
            return;
        }

        LineItemReport.Builder builder = reportBuilder(lineItem)
                .withStatus(LineItemReport.Status.ImpError)
                .withError(errorCode, message)
                .withImpressionDurationMs(recordItemShown.getShowDuration());

        _reporter.add(builder.build(_registry.serverLog));
    }

    //region == Time Records ==
    private TimeRecord recordAttemptStarted(final String lineItemId) {
        TimeRecord timeRecord = _timeRecords.get(lineItemId);
        if(timeRecord == null) {
            timeRecord = new TimeRecord(lineItemId);
            _timeRecords.put(lineItemId, timeRecord);
        }

        // Clears a reward flag left by an earlier show of this id, so the next dismissal is
        // reported normally.
        timeRecord.wasRewarded = false;
        // Uptime ms do not advance during deep sleep, so durations leave out time the device
        // slept; a nonzero value also marks the attempt as started.
        timeRecord.attemptStarted = SystemClock.uptimeMillis();

        return timeRecord;
    }

    private TimeRecord recordExpired(final String lineItemId) {
        final TimeRecord timeRecord = _timeRecords.get(lineItemId);
        // An attemptStarted of 0 means the record came from a show request, not an attempt, so
        // attempt outcomes are refused.
        if(timeRecord == null || timeRecord.attemptStarted == 0) {
            return null;
        }

        timeRecord.wasRewarded = false;
        timeRecord.attemptExpired = SystemClock.uptimeMillis();

        return timeRecord;
    }

    private TimeRecord recordAttemptFinished(final String lineItemId) {
        final TimeRecord timeRecord = _timeRecords.get(lineItemId);
        if(timeRecord == null || timeRecord.attemptStarted == 0) {
            return null;
        }

        timeRecord.wasRewarded = false;
        timeRecord.attemptFinished = SystemClock.uptimeMillis();

        return timeRecord;
    }

    @NonNull
    private TimeRecord recordShowStarted(final String lineItemId) {
        TimeRecord timeRecord = _timeRecords.get(lineItemId);
        if(timeRecord == null) {
            timeRecord = new TimeRecord(lineItemId);
            _timeRecords.put(lineItemId, timeRecord);
        }

        // Resets the reward flag so this show's own dismissal or reward decides what is reported.
        timeRecord.wasRewarded = false;
        timeRecord.showStarted = SystemClock.uptimeMillis();

        return timeRecord;
    }

    private TimeRecord recordRewarded(final String lineItemId) {
        final TimeRecord timeRecord = _timeRecords.get(lineItemId);
        // A reward needs a started show; the showFinished set here is kept by recordShowFinished
        // afterwards.
        if(timeRecord == null || timeRecord.showStarted == 0) {
            return null;
        }

        timeRecord.showFinished = SystemClock.uptimeMillis();
        timeRecord.wasRewarded = true;

        return timeRecord;
    }

    private TimeRecord recordShowFinished(final String lineItemId) {
        final TimeRecord timeRecord = _timeRecords.get(lineItemId);
        if(timeRecord == null || timeRecord.showStarted == 0) {
            return null;
        }

        // After a reward the show end stays at the reward time, so the reported duration runs to
        // the reward, not to the dismissal.
        if(timeRecord.wasRewarded) {
            return timeRecord;
        }

        timeRecord.showFinished = SystemClock.uptimeMillis();

        return timeRecord;
    }

    private void removeTimeRecord(final String lineItemId) {
        _timeRecords.remove(lineItemId);
    }
    //endregion

    private LineItemReport.Builder reportBuilder(final LineItem lineItem) {
        // Every call takes the next global sequence number, so each report gets a distinct,
        // increasing seq within the session.
        return new LineItemReport.Builder()
                .withSessionId(Session.getSessionId(), Session.getNextSeq())
                .withLineItem(lineItem)
                .withSdkVersion(SayMed.SDK_VERSION)
                .withPluginVersion(getPluginVersion(lineItem), getNetworkSdkVersion(lineItem))
                .withTimestampNow();
    }

    /**
     * Package-visible so ServerLog can stamp its reports with the same plugin and network SDK
     * versions.
     */
    static int getPluginVersion(final LineItem lineItem) {
        return PluginReg.getPluginVersion(lineItem.getNetwork());
    }

    static int getPluginVersion(final PluginNetwork pluginNetwork) {
        return PluginReg.getPluginVersion(pluginNetwork);
    }

    static String getNetworkSdkVersion(final LineItem lineItem) {
        return PluginReg.getNetworkSdkVersion(lineItem.getNetwork());
    }

    static String getNetworkSdkVersion(final PluginNetwork pluginNetwork) {
        return PluginReg.getNetworkSdkVersion(pluginNetwork);
    }

    /**
     * Stamps are uptime ms, with 0 meaning not yet set; the getters subtract pairs of stamps and
     * truncate the result to int.
     */
    private static final class TimeRecord {
        final String lineItemId;

        long attemptStarted = 0;
        long attemptFinished = 0;
        long attemptExpired = 0;
        long showStarted = 0;
        long showFinished = 0;

        boolean wasRewarded = false;

        TimeRecord(@NonNull final String lineItemId) {
            this.lineItemId = lineItemId;
        }

        int getAttemptLatency() {
            return (int)(attemptFinished - attemptStarted);
        }

        int getShowDuration() {
            return (int)(showFinished - showStarted);
        }

        /**
         * A show with no recorded fill reports -1 instead of a difference from 0.
         */
        int getIdleTime() {
            if(attemptFinished <= 0) {
                return -1;
            }

            return (int)(showStarted - attemptFinished);
        }

        /**
         * Expiry is measured from the fill, not from the attempt start.
         */
        int getExpiredTimeout() {
            return (int)(attemptExpired - attemptFinished);
        }
    }
}
