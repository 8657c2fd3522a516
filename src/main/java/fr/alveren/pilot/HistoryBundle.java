/*
 * Packages a selection of history items into a ZIP written to the caller's stream. For each item
 * it checks the digest and duration of the bytes from the caller's Reader, then stores the WAV
 * under sons/. It also builds one CSV row and one HTML article in memory. The CSV table and the
 * HTML report are written as the last two entries, so any failure midway leaves neither in the
 * archive. Progress is reported after every clip. entry separately builds a fixed-format ASCII
 * manifest for one item.
 */
package fr.alveren.pilot;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds a ZIP with the selected WAV clips, a CSV table and an offline HTML report. */
final class HistoryBundle {
    /**
     * Supplies the raw WAV bytes for one item; write zero-fills the returned array afterwards, so
     * the reader must not return a buffer it still uses.
     */
    interface Reader { byte[] read(JSONObject item) throws Exception; }
    /**
     * Receives the number of clips already zipped, counting from 1 up to items.length().
     */
    interface Progress { void update(int copied) throws Exception; }

    /**
     * Produces digits and one hyphen only, so file names sort chronologically within one zone.
     */
    private static final DateTimeFormatter FILE = DateTimeFormatter.ofPattern(
            "uuuuMMdd-HHmmss", Locale.ROOT);
    /**
     * Day-first display format that ends with the zone offset, used in both the CSV and the
     * report.
     */
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern(
            "dd/MM/uuuu HH:mm:ss XXX", Locale.FRANCE);

    /**
     * Builds a six-line ASCII manifest of a tag, the event id, the start in epoch seconds, the
     * duration in ms, a fixed number and the audio digest. Only ten-second clips pass, and a
     * missing duration_seconds defaults to 10. For example, 9.9996 s rounds to 10000 ms and
     * passes, while 9.99 s gives 9990 and throws.
     */
    static ManualArchive.Entry entry(JSONObject item) throws Exception {
        long startSecond = Instant.parse(item.getString("started_at")).getEpochSecond();
        long durationMilli = Math.round(item.optDouble("duration_seconds", 10) * 1000);
        if (durationMilli != 10_000) throw new IOException("manual_manifest");
        String manifest = "NYSD1\n" + item.getString("event_id") + "\n"
                + startSecond + "\n" + durationMilli + "\n" + 320_044 + "\n"
                + item.getString("audio_sha256") + "\n";
        return new ManualArchive.Entry(manifest.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Ampersand is replaced first so the entities added by later replacements are not escaped
     * twice; quoting both quote kinds lets the result sit in text or in a quoted attribute.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Control and format characters become spaces and the ends are trimmed. A leading =, +, - or @
     * gets an apostrophe so spreadsheets read the cell as text, and inner quotes are doubled. For
     * example, -3 becomes "'-3".
     */
    private static String csv(String value) {
        String clean = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
        if (!clean.isEmpty() && "=+-@".indexOf(clean.charAt(0)) >= 0) clean = "'" + clean;
        return '"' + clean.replace("\"", "\"\"") + '"';
    }

    /**
     * The class attribute is the enum constant name, which the stylesheet's .BARK, .STEP, .HOWL,
     * .ROLL and .UNCLASSIFIED rules colour; kinds without their own case get the generic waveform
     * path.
     */
    private static String symbol(HistoryIndex.Kind kind) {
        String path = switch (kind) {
            case BARK -> "M8 16a4 4 0 1 0 8 0a4 4 0 1 0-8 0M3 11a2 2.5 0 1 0 4 0a2 2.5 0 1 0-4 0"
                    + "M7 6a2 3 0 1 0 4 0a2 3 0 1 0-4 0M13 6a2 3 0 1 0 4 0a2 3 0 1 0-4 0"
                    + "M17 11a2 2.5 0 1 0 4 0a2 2.5 0 1 0-4 0";
            case STEP -> "M4 8a3 4.5 0 1 0 6 0a3 4.5 0 1 0-6 0M5 16a2 1.5 0 1 0 4 0a2 1.5 0 1 0-4 0"
                    + "M14 11a3 4.5 0 1 0 6 0a3 4.5 0 1 0-6 0M15 19a2 1.5 0 1 0 4 0a2 1.5 0 1 0-4 0";
            case VOICE -> "M8 4H16Q20 4 20 8V13Q20 17 16 17H13L7 21L8 17Q4 17 4 13V8Q4 4 8 4ZM9 10h.3M15 10h.3";
            case SCREAM -> "M3 9H9L19 4V20L9 15H3ZM7 15L8 21H12L11 16";
            case MUSIC -> "M10 17V5L19 3V15M4 18a3 2 0 1 0 6 0a3 2 0 1 0-6 0"
                    + "M13 16a3 2 0 1 0 6 0a3 2 0 1 0-6 0";
            case NOISE -> "M6 20L16 10M12 5L19 12L21 10L14 3Z";
            case HOWL -> "M4 9V15M8 5V19M12 3V21M16 7V17M20 10V14";
            default -> "M2 12H5L8 5L12 19L16 8L19 12H22";
        };
        return "<svg aria-hidden='true' class='" + kind.name()
                + "' viewBox='0 0 24 24'><path d='" + path + "'/></svg>";
    }

    /**
     * Each entry is closed before returning, so callers can chain calls without opening two
     * entries at once.
     */
    private static void file(ZipOutputStream stream, String name, byte[] data) throws IOException {
        stream.putNextEntry(new ZipEntry(name));
        stream.write(data);
        stream.closeEntry();
    }

    static void write(OutputStream output, String destinationName, JSONArray items,
                      Reader reader, Progress progress) throws Exception {
        // An empty selection is rejected before a single byte reaches the output.
        if (items.length() == 0) throw new IOException("empty_selection");
        // One zone drives both file stamps and displayed times, and its id is printed in the
        // header so readers know what the local times mean.
        ZoneId zone = ZoneId.systemDefault();
        // The leading BOM marks the text as UTF-8 for spreadsheet programs; columns are
        // semicolon-separated and rows end in CRLF.
        StringBuilder csv = new StringBuilder("\uFEFFDate locale;Date UTC;Catégorie;Pièce;Durée (ms);Fichier;SHA-256\r\n");
        StringBuilder html = new StringBuilder(
                "<!doctype html><html lang=\"fr\"><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                        + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; "
                        + "media-src 'self' file:; style-src 'unsafe-inline'; base-uri 'none'\">"
                        + "<title>Historique Alveren</title><style>"
                        + "body{font:1rem/1.5 system-ui;color:#183645;background:#f3f7f9;margin:auto;"
                        + "max-width:50rem;padding:1rem}"
                        + "article,header{padding:1rem 1.3rem;border-radius:1rem;margin-bottom:.8rem;background:white}"
                        + "header{background:#143e50;color:white}h2{display:flex;gap:.7rem;align-items:center}"
                        + "svg{width:1.55rem;flex:none;fill:none;stroke:currentColor;stroke-width:1.9;"
                        + "stroke-linecap:round;stroke-linejoin:round;color:#197769}"
                        + ".BARK{color:#1769cc}.STEP{color:#ce3238}.HOWL,.ROLL{color:#ffcc24}"
                        + ".UNCLASSIFIED{color:#6b7884}@media(prefers-color-scheme:dark)"
                        + "{body{background:#101b23;color:#eef5f8}article{background:#192a35}"
                        + "a{color:#75d7ff}svg{color:#81daca}.BARK{color:#78bcff}"
                        + ".STEP{color:#ff8686}.HOWL,.ROLL{color:#ffdd57}.UNCLASSIFIED{color:#adb8c2}}"
                        + "h1,h2,p{margin:.3rem 0}h2{font-size:1.1rem}a{color:#075778}"
                        + "audio{width:100%;margin:.6rem 0}article{break-inside:avoid;overflow-wrap:anywhere}"
                        + "</style><header>Alveren · Historique<h1>")
                .append(escape(destinationName)).append("</h1>")
                .append(items.length()).append(items.length() == 1 ? " extrait" : " extraits")
                .append(" · ").append(escape(zone.getId())).append("</header>")
                .append("<p>Après extraction du ZIP, conservez le dossier <b>sons</b> à côté de ce rapport. "
                        + "Les catégories sont indicatives.</p><p><a href=\"historique.csv\">Ouvrir le tableau CSV</a></p>");
        // Closing the ZIP stream writes its central directory, flushes the buffer and also closes
        // the caller's output.
        try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(output))) {
            // The fastest deflate level is chosen, trading archive size for speed.
            zipOut.setLevel(Deflater.BEST_SPEED);
            for (int index = 0; index < items.length(); index++) {
                // Checked at the start of each item, so cancellation takes effect between clips.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                JSONObject item = items.getJSONObject(index);
                Instant started = Instant.parse(item.getString("started_at"));
                ZonedDateTime zoned = started.atZone(zone);
                String localTime = DISPLAY.format(zoned);
                String stamp = FILE.format(zoned);
                // The 1-based index suffix keeps names distinct when two items start in the same
                // second.
                String relativePath = "sons/" + stamp + "-" + (index + 1) + ".wav";
                HistoryIndex.Kind kind = HistoryIndex.kind(item);
                String label = kind.label;
                String room = item.optString("room", "");
                String expectedDigest = item.optString("audio_sha256", "");
                // The digest must be exactly 64 lowercase hex characters before the reader is
                // called, so one unverifiable item aborts the whole bundle.
                if (!expectedDigest.matches("[0-9a-f]{64}")) throw new IOException("digest_missing");
                byte[] wav = reader.read(item);
                int actualMillis;
                try {
                    // Stop on interruption and never zip bytes that fail the digest or duration check.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    if (wav == null || !PhoneArchive.sha(wav).equals(expectedDigest))
                        throw new IOException("sd_integrity");
                    // A 1 ms gap tolerates rounding. For example, 10.0004 s rounds to 10000 and
                    // matches a 10001 ms file, but not a 10002 ms one.
                    actualMillis = EpisodeRules.wavDuration(wav);
                    if (item.has("duration_seconds") && Math.abs(Math.round(
                            item.optDouble("duration_seconds") * 1000) - actualMillis) > 1)
                        throw new IOException("sd_integrity");
                    file(zipOut, relativePath, wav);
                } finally {
                    // Runs whether zipping succeeded or threw, so the clip bytes do not linger in
                    // the array.
                    if (wav != null) Arrays.fill(wav, (byte) 0);
                }
                // The CSV keeps the duration in whole milliseconds.
                csv.append(csv(localTime)).append(';').append(csv(started.toString())).append(';')
                        .append(csv(label)).append(';').append(csv(room)).append(';')
                        .append(actualMillis).append(';')
                        .append(csv(relativePath)).append(';').append(csv(expectedDigest)).append("\r\n");
                // The duration has scale 3 and a comma decimal: 10500 ms gives 10.500, stripped to
                // 10.5 and shown as "10,5 s", while 10000 ms prints plainly as "10 s".
                html.append("<article><h2>").append(symbol(kind)).append(escape(label))
                        .append(room.isEmpty() ? "" : " · " + escape(room))
                        .append("</h2><time datetime=\"").append(started).append("\">")
                        .append(localTime).append("</time> · ")
                        .append(BigDecimal.valueOf(actualMillis, 3).stripTrailingZeros()
                                .toPlainString().replace('.', ','))
                        .append(" s")
                        .append("<audio controls preload=\"none\" aria-label=\"Écouter le ")
                        .append(localTime).append("\" src=\"").append(relativePath).append("\"></audio>")
                        .append("<a href=\"").append(relativePath).append("\">Ouvrir le WAV nº ")
                        .append(index + 1).append("</a></article>");
                // Called only once the clip entry is written and both rows are appended.
                progress.update(index + 1);
            }
            // Written only after every clip has passed its checks; the link in the report points
            // at this name.
            file(zipOut, "historique.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
            file(zipOut, "rapport.html", html.append("</html>").toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
