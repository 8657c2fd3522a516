/*
 * Formats diagnostic lines and passes them to a consumer, at most 120 per 60-second window. clip
 * summarises the entry's fields, the strongest bark and howl scores, the top group, the wanted
 * groups and any decision. audio reports signal statistics for decoded PCM. emit is synchronized
 * so the shared counter and window stay consistent across threads.
 */
package fr.alveren.pilot;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/* Rate-limited diagnostic stream for the host-side pipeline. */
final class LocalPhoneTrace {
    private final Consumer<String> sink;
    private int emitted;
    private long window;
    LocalPhoneTrace(Consumer<String> sink) { this.sink = sink; }
    synchronized void emit(String event, String detail) {
        long now = System.nanoTime();
        // Once more than 60 seconds have passed since the window opened, a new window starts and
        // the count restarts.
        if (now - window > 60_000_000_000L) { window = now; emitted = 0; }
        // The 121st line in a window and every later one are dropped.
        if (emitted++ >= 120) return;
        /* A failing sink must never interrupt the sync. */
        try { sink.accept(event + " " + detail); } catch (RuntimeException ignored) { }
    }
    void audio(ManualArchive.Entry entry, short[] pcm) {
        long total = 0;
        int maximum = 0, clipped = 0, silent = 0;
        for (short value : pcm) {
            // Squares are summed in a long; Math.max(1, ...) makes empty input give rms 0. Samples
            // 3 and -4 give total 25, sqrt(12.5) ≈ 3.54, printed as 4, and peak 4.
            total += (long) value * value;
            // Math.abs of a short is computed as an int, so -32768 gives 32768 and both extremes
            // count as clipped.
            if (Math.abs(value) >= Short.MAX_VALUE) clipped++;
            if (value == 0) silent++;
            maximum = Math.max(maximum, Math.abs(value));
        }
        emit("audio_level", "clip=" + entry.id + " samples=" + pcm.length
                + " rms=" + Math.round(Math.sqrt((double) total / Math.max(1, pcm.length)))
                + " peak=" + maximum + " clipped=" + clipped + " zeros=" + silent);
    }
    void clip(String event, ManualArchive.Entry entry,
              List<SoundSelection.Prediction> predictions,
              SoundSelection.Decision decision, Set<String> selection) {
        // Ids that are not 36 hex or dash characters are logged as invalid instead of printed.
        boolean valid = entry.id.matches("[0-9a-fA-F-]{36}");
        StringBuilder text = new StringBuilder("clip=").append(valid ? entry.id : "invalid")
                .append(" captured=").append(entry.captured)
                .append(" duration_ms=").append(entry.duration)
                .append(" bytes=").append(entry.bytes);
        if (predictions != null) {
            double dog = 0, howl = 0, top = -1;
            String group = "other";
            for (SoundSelection.Prediction prediction : predictions) {
                // Null predictions, null labels and scores that are non-finite or outside 0..1 are
                // ignored.
                if (prediction == null || prediction.label == null
                        || !Double.isFinite(prediction.score)
                        || prediction.score < 0 || prediction.score > 1) continue;
                String candidate = SoundGroups.group(prediction.label);
                // Strict > keeps the first of equal top scores; with no valid prediction the group
                // stays other and the score prints as 0.
                if (prediction.score > top) { top = prediction.score; group = candidate; }
                if ("bark".equals(candidate)) dog = Math.max(dog, prediction.score);
                if ("howl".equals(candidate)) howl = Math.max(howl, prediction.score);
            }
            text.append(String.format(Locale.ROOT,
                    " bark=%.5f howl=%.5f dog_threshold=0.80000", dog, howl))
                    .append(String.format(Locale.ROOT, " top_group=%s top_score=%.5f",
                            group, Math.max(0, top)));
        }
        text.append(" wanted=");
        // Wanted groups are listed in SoundGroups.IDS order with a trailing comma; groups absent
        // from IDS are not shown.
        for (String candidate : SoundGroups.IDS) if (selection.contains(candidate)) text.append(candidate).append(',');
        if (decision != null) text.append(" decision=").append(decision.state)
                .append(" group=").append(decision.group)
                .append(" reason=").append(decision.reason);
        emit(event, text.toString());
    }
}
