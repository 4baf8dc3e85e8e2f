/*
 * Runs ExampleActivity inside a Robolectric test and turns the outcome into a process exit code.
 * main runs the nested Run test through JUnitCore, prints each failure, and exits with 0 only when
 * the run succeeded. Run starts a StubAdServer, points the saymed.server property at it, builds
 * the Activity, and then pumps loopers through runUntil until isDone holds or CAP_MS passes. It
 * then pauses the Activity and waits for the server to receive a new report, resumes it, prints
 * what the server collected, and fails if either wait ran out.
 */
package by.pellevan.med.example;

import android.content.Intent;
import android.os.Looper;

import by.pellevan.med.SayMed;
import by.pellevan.med.server.StubAdServer;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link ExampleActivity} under Robolectric against the stand-in SayMed server started with
 * example/data/server.json (or the file named by -Dsaymed.example.data), and prints what happened.
 * -Dsaymed.example.bannerId=ID replaces the Activity's banner id (empty: no banner).
 */
public final class ExampleLauncher {
    /**
     * CAP_MS is the wall-clock limit for the example to reach isDone; STEP_MS is how far
     * Robolectric's main-looper clock moves on each polling round.
     */
    private static final long CAP_MS = 60000;
    private static final long STEP_MS = 50;

    public static void main(String[] args) {
        // This default applies only when the property is unset, so a -D value on the command line
        // wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            // Assertion failures print only their message, since the run's own AssertionError
            // already explains what was missed; any other exception also prints its stack trace.
            if (!(failure.getException() instanceof AssertionError)) {
                failure.getException().printStackTrace(System.out);
            }
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The check that runUntil polls on each round.
     */
    private interface Condition {
        boolean holds();
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Run {

        @Test
        public void run() throws Exception {
            // The default path is resolved against the working directory.
            String dataFile = System.getProperty("saymed.example.data", "example/data/server.json");
            StubAdServer server = new StubAdServer(dataFile).start();
            // Set before the Activity is built, so the value is already in place when onCreate
            // calls SayMed.init.
            System.setProperty("saymed.server", server.getBaseUrl());
            // Sends android.util.Log output, including the Activity's say() lines, to standard
            // output.
            ShadowLog.stream = System.out;
            System.out.println("=== stand-in SayMed server at " + server.getBaseUrl() + " with " + dataFile);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
            // When the property is missing, no extra is added and the Activity uses BANNER_ID; an
            // empty value passes "" and turns the banner off.
            if (System.getProperty("saymed.example.bannerId") != null) {
                intent.putExtra(ExampleActivity.EXTRA_BANNER_ID, System.getProperty("saymed.example.bannerId"));
            }
            long setupStart = System.currentTimeMillis();
            // setup() takes the Activity through create, start and resume, so onCreate and
            // onResume have both run before the timed wait begins.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            final ExampleActivity activity = controller.get();

            long start = System.currentTimeMillis();
            boolean done = runUntil(new Condition() {
                public boolean holds() { return activity.isDone(); }
            }, start + CAP_MS);
            System.out.println("=== example " + (done ? "done" : "NOT done") + " after " + (System.currentTimeMillis() - start)
                + " ms (and " + (start - setupStart) + " ms in the Activity's setup); passing onPause/onResume on");

            // Counts only the reports that arrive after this point, so reports from before the
            // pause cannot satisfy the check.
            final int reportsBeforePause = server.reports.size();
            controller.pause();
            boolean reported = runUntil(new Condition() {
                public boolean holds() { return server.reports.size() > reportsBeforePause; }
            }, System.currentTimeMillis() + 15000);
            controller.resume();
            // The condition never holds, so this simply pumps the loopers for 500 ms and lets the
            // work that follows onResume run.
            runUntil(new Condition() {
                public boolean holds() { return false; }
            }, System.currentTimeMillis() + 500);

            System.out.println("=== SayMed.isGdprApplicable(): " + SayMed.isGdprApplicable()
                + ", SayMed.getCurrentGdprConsent(): " + SayMed.getCurrentGdprConsent());
            printReceived(server, server.reports.size() - reportsBeforePause);
            server.stop();

            // Both waits must succeed; when both fail, the two messages are joined, for example
            // "the example did not finish within 60000 ms; no reports reached app/report/track
            // after onPause".
            if (!done || !reported) {
                throw new AssertionError((done ? "" : "the example did not finish within " + CAP_MS + " ms; ")
                    + (reported ? "" : "no reports reached app/report/track after onPause"));
            }
        }

        /** Advances Robolectric's clock in small steps, running the main and SayMed looper, until the condition or the deadline. */
        private static boolean runUntil(Condition condition, long deadline) throws InterruptedException {
            // The deadline is real time, while each round moves Robolectric's clock by STEP_MS;
            // the condition is checked before each step, so a condition that already holds returns
            // at once.
            while (System.currentTimeMillis() < deadline) {
                if (condition.holds()) return true;
                ShadowLooper.shadowMainLooper().idleFor(STEP_MS, TimeUnit.MILLISECONDS);
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // Only loopers whose thread is named SayMedThread and is still alive are
                    // idled; idle() runs the tasks that are due without moving the clock.
                    if (looper.getThread().getName().equals("SayMedThread") && looper.getThread().isAlive()) {
                        Shadows.shadowOf(looper).idle();
                    }
                }
                // The short real sleep gives the server and other real threads time to do their
                // work between rounds.
                Thread.sleep(10);
            }
            // One last check after the deadline, so a condition that became true during the final
            // round still counts.
            return condition.holds();
        }

        private static void printReceived(StubAdServer server, int reportsAfterPause) {
            System.out.println("=== the stand-in server received");
            // Copying into a TreeMap sorts the endpoints, so the output order is stable.
            System.out.println("requests by endpoint: " + new TreeMap<>(server.requestCounts));
            System.out.println("gdpr grants/denials: " + server.gdprChanges);
            System.out.println("rtb tokens: " + server.rtbTokens);
            System.out.println("rtb notifies: " + server.rtbNotifies);
            Map<String, Integer> byStatus = new TreeMap<>();
            for (JsonObject report : server.reports) {
                // Reports without a status are counted under "?".
                String key = report.has("status") ? report.get("status").getAsString() : "?";
                byStatus.put(key, byStatus.containsKey(key) ? byStatus.get(key) + 1 : 1);
            }
            System.out.println("reports: " + server.reports.size() + " (by status " + byStatus + "), "
                + reportsAfterPause + " of them after onPause");
            for (JsonObject report : server.reports) {
                String status = report.has("status") ? report.get("status").getAsString() : "?";
                // Reports with a lineitemSid and any status other than 500 print their status, sid
                // and any error message; 500 reports print their custom event code and message;
                // all other reports are not listed.
                if (report.has("lineitemSid") && !status.equals("500")) {
                    System.out.println("  " + status + " " + report.get("lineitemSid").getAsString()
                        + (report.has("attemptErrorMessage") ? " " + report.get("attemptErrorMessage") : ""));
                } else if (status.equals("500")) {
                    String message = report.has("customEventMessage") ? report.get("customEventMessage").getAsString() : "";
                    // Long messages are cut off: a 200-character message prints its first 160
                    // characters followed by "...".
                    System.out.println("  500 custom " + report.get("customEventCode") + ": "
                        + (message.length() > 160 ? message.substring(0, 160) + "..." : message));
                }
            }
        }
    }
}
