/*
 * Buffers JsonReport objects and sends them to the registry's server in batches. add queues a
 * report. init starts the flush routine on the registry's handler, and each run of that routine
 * flushes and then schedules the next run. flush can also be called directly.
 */
package by.pellevan.med.log;

import by.pellevan.med.LogLevel;
import by.pellevan.med.common.Registry;

import java.util.ArrayList;

public final class JsonReporter {

    /**
     * In milliseconds, as postDelayed expects, so batches go out about every five seconds.
     */
    private final static int FLUSH_INTERVAL = 5000;
    private final ArrayList<JsonReport> _reports = new ArrayList<>();

    // Flushes pending reports and reschedules itself
    private final Runnable _flushRoutine = new Runnable() {
        @Override
        public void run() {
            flush();
            _registry.handler.postDelayed(this, FLUSH_INTERVAL);
        }
    };

    private final Registry _registry;

    public JsonReporter(Registry registry) {
        this._registry = registry;
    }

    public void init() {
        _registry.handler.postDelayed(_flushRoutine, FLUSH_INTERVAL);
    }

    public void flush() {
        if (!_reports.isEmpty()) {
            ArrayList<JsonReport> reports = new ArrayList<>(_reports);
            _reports.clear();
            // The queue is already cleared, so if sending throws, that batch is lost and only the
            // exception is logged.
            try {
                _registry.server.sendReports(reports);
            } catch (Exception e) {
                ConsoleLog.log(LogLevel.Error, "", e);
            }
        }
    }

    public void add(JsonReport report) {
        _reports.add(report);
    }
}
