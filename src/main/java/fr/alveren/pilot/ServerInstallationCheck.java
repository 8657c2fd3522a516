/*
 * Follows one device's installation test on the server by feeding polled status and event lists
 * into an InstallationCheck. Each observe call ends the test after two minutes of elapsed time and
 * ignores status from other devices. It aborts with a message when the boot id changes between
 * polls, and otherwise forwards capture counters. It then reports evidence for a single event: the
 * first acceptable event id is pinned in a field, so one instance serves one test run.
 */
package fr.alveren.pilot;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class ServerInstallationCheck {
    final InstallationCheck steps;
    private String boot = "";
    private String event = "";
    String error = "";
    ServerInstallationCheck(long started, long elapsed, String device) {
        steps = new InstallationCheck(started, elapsed, device);
    }
    /**
     * A missing or non-ISO-8601 field gives 0, which falls before any positive start time, so the
     * event filter below skips that event.
     */
    static long time(JSONObject source, String name) {
        try { return Instant.parse(source.getString(name)).toEpochMilli(); }
        catch (Exception ignored) { return 0; }
    }
    void observe(long now, long elapsed, JSONObject status, JSONArray events) {
        if (!steps.running()) return;
        // Two minutes on the elapsed clock, counted from startedElapsed.
        if (elapsed - steps.startedElapsed >= InstallationCheck.DURATION_MS) { steps.finish(now); return; }
        if (status == null || !steps.device.equals(status.optString("device_id"))) return;
        String nextBoot = status.optString("boot_id");
        if (!boot.isEmpty() && !boot.equals(nextBoot)) {
            error = "La box a redémarré pendant le test. Relancez-le.";
            steps.stop(); return;
        }
        boot = nextBoot;
        JSONObject capture = status.optJSONObject("capture");
        if (capture == null) capture = new JSONObject();
        steps.observe(now, elapsed, steps.device, now, now, status.optBoolean("recording"), capture.optLong("frames", -1), capture.optLong("mean_square"), capture.optLong("peak"), capture.optLong("completed"), 0, 0);
        for (int i = events.length() - 1; i >= 0; i--) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || !steps.device.equals(event.optString("device_id"))) continue;
            long captured = time(event, "captured_at");
            long received = time(event, "received_at");
            long analysed = time(event, "analysed_at");
            long stored = time(event, "stored_at");
            if (captured < steps.startedAt || received < steps.startedAt || received > now || captured > now) continue;
            String id = event.optString("event_id");
            if (id.isEmpty()) continue;
            // The first accepted event id is latched for later polls, and every other event is
            // skipped from then on.
            if (this.event.isEmpty()) this.event = id;
            if (!this.event.equals(id)) continue;
            String state = event.optString("state");
            if (state.equals("failed")) {
                steps.error(now, 4, "Analyse échouée. Le test peut être relancé."); return;
            }
            // A stored time is kept only for "stored". A "rejected" event reuses its analysed
            // time, and any other state sends 0.
            if (!state.equals("stored")) stored = state.equals("rejected") ? analysed : 0;
            steps.evidence(now, steps.device, this.event, captured, received, analysed, stored, state, event.optString("group"));
        }
    }
}
