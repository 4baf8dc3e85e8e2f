/*
 * Listens to waterfall and client RTB events, times each RTB attempt per placement and turns every
 * event into a ClientRtbReport handed to the JSON reporter. Each report must name a line item and
 * its waterfall. The class therefore keeps a line item to waterfall map, filled from the
 * registry's config the first time each waterfall starts an attempt. A report whose placement has
 * no mapped line item yet is parked and resent after a later map refresh.
 */
package by.pellevan.med.log;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.plugins.ClientRtbPlacement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class ClientRtbReporter extends WaterfallBus.Listener {
    /**
     * A report builder parked until one of its placement's line items can be tied to a waterfall.
     */
    private static class PendingReport {
        final ClientRtbPlacement placement;
        final ClientRtbReport.Builder report;

        private PendingReport(ClientRtbPlacement placement, ClientRtbReport.Builder report) {
            this.placement = placement;
            this.report = report;
        }
    }

    @NonNull
    private final JsonReporter _reporter;
    /**
     * Line item id to waterfall id, grown by updateLineItemToWaterfallMap and read by sendReport.
     */
    @NonNull
    private final HashMap<String, String> _itemToWaterfall = new HashMap<>();
    /**
     * Waterfalls with an attempt in progress: added on item attempt, removed when an item is ready
     * or the waterfall fails.
     */
    @NonNull
    private final HashSet<String> _activeWaterfalls = new HashSet<>();
    /**
     * Waterfalls whose line items have been loaded into the map at least once.
     */
    @NonNull
    private final HashSet<String> _mappedWaterfalls = new HashSet<>();
    @NonNull
    private final ArrayList<PendingReport> _pendingReports = new ArrayList<>();
    @NonNull
    private final Registry _registry;

    public ClientRtbReporter(@NonNull JsonReporter reporter, @NonNull Registry registry) {
        _reporter = reporter;
        _registry = registry;
    }

    @Override
    public void onItemAttempt(LineItem item) {
        final String waterfallId = item.getWaterfallId();
        // Refreshes the map when the waterfall was never loaded, or when it starts again after
        // finishing while parked reports are waiting; an already active waterfall is not reloaded.
        if (!_mappedWaterfalls.contains(waterfallId) || (!_activeWaterfalls.contains(waterfallId) && !_pendingReports.isEmpty())) {
            updateLineItemToWaterfallMap(waterfallId);
        }
        _activeWaterfalls.add(waterfallId);
        _mappedWaterfalls.add(waterfallId);
    }

    private void updateLineItemToWaterfallMap(String waterfall) {
        final WaterfallData data = _registry.config.getWaterfallDataForId(waterfall, false);
        for (int i = 0; i < data.size(); ++i) {
            final LineItem lineItem = data.getLineItem(i);
            // Each line item is keyed to the waterfall id the item itself reports, and existing
            // entries are overwritten.
            _itemToWaterfall.put(lineItem.getId(), lineItem.getWaterfallId());
        }
        // The list is copied and cleared before resending because sendReport parks any
        // still-unmatched report back into _pendingReports. Iterating the live list while it grows
        // would throw ConcurrentModificationException.
        final ArrayList<PendingReport> pendingReports = new ArrayList<>(_pendingReports);
        _pendingReports.clear();
        for (PendingReport pending : pendingReports) {
            sendReport(pending.placement, pending.report);
        }
    }

    @Override
    public void onItemReady(LineItem item) {
        _activeWaterfalls.remove(item.getWaterfallId());
    }

    @Override
    public void onWaterfallFailed(String failedWaterfallId, int reason, String message) {
        _activeWaterfalls.remove(failedWaterfallId);
    }

    /**
     * Uptime milliseconds for one attempt per placement; 0 in a field means that step has not
     * happened yet.
     */
    private static class TimeRecord {
        long attemptStarted = 0L;
        long attemptFinished = 0L;
        long attemptExpired = 0L;

        int getLatency() {
            // Example: a start at 1000 and a finish at 1250 give a latency of 250 ms; idle time
            // likewise subtracts the finish from the expiry.
            return (int)(attemptFinished - attemptStarted);
        }
        int getIdleTime() {
            return (int)(attemptExpired - attemptFinished);
        }
        boolean isFinished() {
            return attemptFinished > 0L;
        }
        boolean isExpired() {
            return attemptExpired > 0L;
        }
    }
    @NonNull
    private final HashMap<String, TimeRecord> _timeRecords = new HashMap<>();

    @Override
    public void onRtbAttempt(ClientRtbPlacement placement) {
        // The timer starts before the report is built, and a new attempt replaces any earlier
        // record for the same placement.
        recordAttemptStarted(placement);

        final ClientRtbReport.Builder report = builder(placement.getNetwork()).withStatus(ClientRtbReport.Status.AttemptStarted);
        sendReport(placement, report);
    }

    @Override
    public void onRtbError(ClientRtbPlacement placement, int errorCode, String errorMessage) {
        // Finishing stamps the record, so a second finish callback for the same attempt gets null
        // and sends nothing.
        final TimeRecord record = recordAttemptFinished(placement);
        if (record == null) {
            // No report is sent when the start was never recorded; the log message keeps the
            // network's code and message.
            _registry.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE,
                    String.format(Locale.ENGLISH, "Got onRtbError, but can't find attempt record. Original error: %d %s",errorCode,errorMessage));
            return;
        }

        final ClientRtbReport.Builder report = builder(placement.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptError)
            .withError(errorCode, errorMessage)
            .withAttemptLatencyMs(record.getLatency())
        ;
        sendReport(placement, report);
    }

    @Override
    public void onRtbNoFill(ClientRtbPlacement placement) {
        final TimeRecord record = recordAttemptFinished(placement);
        if (record == null) {
            _registry.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE, "Got onRtbNoFill, but can't find attempt record.");
            return;
        }

        final ClientRtbReport.Builder report = builder(placement.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptNotFilled)
            .withAttemptLatencyMs(record.getLatency())
        ;
        sendReport(placement, report);
    }

    @Override
    public void onRtbReady(ClientRtbPlacement placement, int cpm) {
        final TimeRecord record = recordAttemptFinished(placement);
        if (record == null) {
            _registry.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE, "Got onRtbReady, but can't find attempt record.");
            return;
        }

        // withCpm also sets the precision, which ClientRtbReport's check expects alongside a cpm.
        final ClientRtbReport.Builder report = builder(placement.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptFilled)
            .withCpm(cpm)
            .withAttemptLatencyMs(record.getLatency())
        ;
        sendReport(placement, report);
    }

    @Override
    public void onRtbExpired(ClientRtbPlacement placement) {
        // Expiry is accepted only after a finish, because idle time is measured from the finish.
        final TimeRecord record = recordAttemptExpired(placement);
        if(record == null) {
            _registry.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE, "Got onRtbExpired, but can't find finished record.");
            return;
        }

        final ClientRtbReport.Builder report = builder(placement.getNetwork())
            .withStatus(ClientRtbReport.Status.AttemptExpired)
            .withIdleTime(record.getIdleTime())
        ;
        sendReport(placement, report);
    }

    @NonNull
    private ClientRtbReport.Builder builder(PluginNetwork network) {
        // The timestamp is taken here, so a report parked in _pendingReports keeps the time of the
        // event, not that of the later send.
        return new ClientRtbReport.Builder()
            .withSdkVersion(SayMed.SDK_VERSION)
            .withPluginVersion(LineItemReporter.getPluginVersion(network), LineItemReporter.getNetworkSdkVersion(network))
            .withSessionId(Session.getSessionId(), Session.getNextSeq())
            .withTimestampNow()
        ;
    }

    private void sendReport(ClientRtbPlacement placement, ClientRtbReport.Builder builder) {
        // The first line item of the placement that has a known waterfall is used, and the rest
        // are ignored for this report.
        for (String lineItem : placement.getLineItems()) {
            String waterfallId = _itemToWaterfall.get(lineItem);
            if (waterfallId != null) {
                builder.withLineItem(lineItem).withWaterfallId(waterfallId);
                _reporter.add(builder.build(_registry.serverLog));
                return;
            }
        }
        // No line item is mapped yet, so the builder waits for the next call to
        // updateLineItemToWaterfallMap.
        _pendingReports.add(new PendingReport(placement, builder));
    }

    private void recordAttemptStarted(ClientRtbPlacement placement) {
        TimeRecord record = _timeRecords.get(placement.getPlacementId());
        // A start while the previous attempt is unfinished is logged; the old record is then
        // replaced and its timing lost.
        if (record != null && !record.isFinished()) {
            _registry.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE, placement.getPlacementId()+" didn't finish previous rtb call");
        }
        record = new TimeRecord();
        record.attemptStarted = SystemClock.uptimeMillis();
        _timeRecords.put(placement.getPlacementId(), record);
    }

    @Nullable
    private TimeRecord recordAttemptFinished(ClientRtbPlacement placement) {
        final TimeRecord record = _timeRecords.get(placement.getPlacementId());
        // A record that is already finished means a duplicate callback, and null tells the caller
        // to skip the report. With no record at all, null is also returned and the caller logs it.
        if (record != null && record.isFinished()) {
            _registry.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE, placement.getPlacementId()+" already finished rtb call");
            return null;
        }
        if(record != null) {
            record.attemptFinished = SystemClock.uptimeMillis();
        }
        return record;
    }

    @Nullable
    private TimeRecord recordAttemptExpired(ClientRtbPlacement placement) {
        final TimeRecord record = _timeRecords.get(placement.getPlacementId());
        // Returns null when the record is missing, already expired or not yet finished; only the
        // last two cases are logged here.
        if (record != null) {
            if (record.isExpired()) {
                _registry.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE, placement.getPlacementId()+" already expired rtb call");
                return null;
            }
            if (!record.isFinished()) {
                _registry.serverLog.logError(placement.getNetwork(), ErrorCodes.ILLEGAL_STATE, placement.getPlacementId()+" didn't finish previous rtb call before expiration");
                return null;
            }
            record.attemptExpired = SystemClock.uptimeMillis();
        }
        return record;
    }

}
