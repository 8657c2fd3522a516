/*
 * Talks to the box's SD storage over HTTPS by posting a job, polling it until it is ready, then
 * reading its result and deleting the job. Every call goes through authenticate, which reuses the
 * in-memory access token or reloads the stored session and refreshes it. It then goes through
 * request, which builds one connection under a 20 s disconnect guard. nextPage walks the catalogue
 * page by page and keeps the finished catalogue in a process-wide snapshot keyed by device and a
 * hash of the token. audio fetches one WAV, checks it and hands it to a receiver, and
 * forgetCatalogue drops both the snapshot and the cached token.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class RemoteSdClient {
    private static final String BASE = "https://service.example/alveren/v1/remote-sd/";
    /**
     * Shared by all instances; volatile so a snapshot published on one thread is seen whole by
     * readers on another.
     */
    private static volatile Snapshot recent;
    private final Context context;
    private final String device;
    private String token = "";
    private long expires;
    RemoteSdClient(Context context, String device) throws IOException {
        this.context = context.getApplicationContext();
        // Only "box_" followed by 32 lowercase hex digits is accepted, because the id is pasted
        // straight into the request URL path.
        if (!device.matches("box_[0-9a-f]{32}")) throw new IOException("device_missing");
        this.device = device;
    }
    private void authenticate() throws Exception {
        // A token is reused only while it has more than 60 s left, so a request does not start
        // with a token about to lapse.
        if (!token.isEmpty() && expires > System.currentTimeMillis() + 60_000) return;
        SecureSessionStore store = new SecureSessionStore(context);
        String saved = store.load();
        if (saved.isEmpty()) throw new IOException("login_required");
        JSONObject session = new JSONObject(saved);
        token = session.optString("access_token");
        expires = session.optLong("expires_at");
        if (SessionRules.token(token) && expires > System.currentTimeMillis() + 60_000) return;
        String refresh = session.optString("refresh_token");
        // A stored in-flight flag means another refresh may already be spending this refresh
        // token, so the caller must log in again rather than replay it.
        if (session.optBoolean("refresh_in_flight") || !SessionRules.token(refresh) ||
                session.optLong("refresh_expires_at") <= System.currentTimeMillis())
            throw new IOException("login_required");
        // The flag is persisted before the network call, so a crash or a concurrent caller during
        // the refresh finds it set and stops at login_required.
        session.put("refresh_in_flight", true);
        store.save(session.toString());
        JSONObject response;
        try {
            response = ApiClient.json("refresh", "", "POST", "", new JSONObject().put(
                    "refresh_token", refresh));
        } catch (Exception e) {
            // The refresh token is kept only when a retry is safe: rate limited, or never sent.
            boolean notSent = e instanceof ApiClient.TransportFailure &&
                    !((ApiClient.TransportFailure) e).requestMayHaveBeenSent;
            boolean coolingDown = e instanceof ApiClient.Failure &&
                    ((ApiClient.Failure) e).status == 429;
            // The flag is cleared on every failure; only the refresh token itself may be wiped,
            // which forces a new login next time.
            session.put("refresh_in_flight", false);
            if (!coolingDown && !notSent) session.put("refresh_token", "")
                    .put("refresh_expires_at", 0);
            store.save(session.toString());
            throw e;
        }
        String fresh = response.getString("access_token");
        if (!SessionRules.token(fresh)) throw new IOException("login_required");
        long until = SessionRules.expires(System.currentTimeMillis(), response.getInt("expires_in"));
        session.put("access_token", fresh).put("expires_at", until).put("refresh_in_flight", false);
        // When the server rotates the refresh token, its ISO offset expiry is turned into epoch
        // milliseconds; without rotation the previous refresh token and expiry stay.
        if (response.has("refresh_token")) {
            session.put("refresh_token", response.getString("refresh_token"))
                    .put("refresh_expires_at", OffsetDateTime.parse(response.getString(
                            "refresh_expires_at")).toInstant().toEpochMilli())
                    .put("device_session_id", response.getString("device_session_id"));
        }
        // Storage is written before the fields, so the in-memory token is never one the store
        // lacks.
        store.save(session.toString());
        token = fresh;
        expires = until;
    }
    private byte[] request(String suffix, String method, JSONObject body, int max) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        authenticate();
        // The suffix must be empty, "/" plus 36 hex-or-dash characters, or that plus "/audio"; for
        // example "/../x" fails before any connection is opened.
        if (!suffix.matches("(/[0-9a-f-]{36}(/audio)?)?")) throw new IOException("remote_path");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + device + "/jobs" +
                suffix).openConnection();
        // A redirect is not followed; its 3xx status falls into the non-200 branch below and
        // becomes a Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("Accept", suffix.endsWith("/audio") ? "audio/wav" : "application/json");
        // The guard disconnects after 20 s in total, which bounds the whole exchange, while the
        // connect and read timeouts each bound only a single wait.
        ScheduledFuture<?> guard = RequestBudget.arm(connection::disconnect, 20_000);
        // The finally block cancels the guard and disconnects on every path, including a body
        // write or read that fails.
        try {
            if (body != null) {
                byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The exact UTF-8 byte count is declared up front, so the body is sent without
                // chunking.
                connection.setFixedLengthStreamingMode(encoded.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            }
            int status = connection.getResponseCode();
            // Success bodies are capped at the caller's max; error bodies are capped at 8 KiB,
            // which is enough for the JSON error code.
            byte[] bytes = ApiClient.readBounded(status == 200 ? connection.getInputStream() :
                    connection.getErrorStream(), status == 200 ? max : 8_192);
            if (status != 200) {
                String code = "remote_unavailable";
                // The server's "error" field becomes the failure code when the body parses as
                // JSON; otherwise the code stays remote_unavailable.
                try { code = new JSONObject(new String(bytes, StandardCharsets.UTF_8))
                        .optString("error", code); } catch (Exception ignored) { }
                throw new ApiClient.Failure(status, code, 0, "remote_sd");
            }
            return bytes;
        } finally { guard.cancel(false); connection.disconnect(); }
    }
    private JSONObject json(String suffix, String method, JSONObject body) throws Exception {
        return new JSONObject(new String(request(suffix, method, body, 8_192), StandardCharsets.UTF_8));
    }
    private String create(JSONObject body) throws Exception {
        String job = json("", "POST", body).getString("job_id");
        // Only the lowercase 8-4-4-4-12 form is accepted, and that form also passes request's
        // 36-character suffix check.
        if (!job.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) throw new IOException("remote_job");
        return job;
    }
    private JSONObject await(String job) throws Exception {
        // Polls every 350 ms for up to 55 s on elapsedRealtime, so wall-clock changes neither
        // shorten nor stretch the wait; that is at most about 157 polls when each request returns
        // at once.
        long deadline = SystemClock.elapsedRealtime() + 55_000;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            JSONObject state = json("/" + job, "GET", null);
            String value = state.getString("state");
            if ("ready".equals(value)) return state;
            if ("failed".equals(value)) throw new IOException("sd_unavailable");
            Thread.sleep(350);
        }
        throw new IOException("box_offline");
    }
    private void erase(String job) {
        // Thread.interrupted clears the flag so request's interrupt check does not refuse the
        // DELETE; the flag is set again afterwards, and deletion errors are swallowed.
        boolean interrupted = Thread.interrupted();
        try { json("/" + job, "DELETE", null); } catch (Exception ignored) {
        } finally { if (interrupted) Thread.currentThread().interrupt(); }
    }
    private String sessionHash() throws Exception {
        // The snapshot keeps a hash rather than the token, and it matches only while the same
        // access token is held in memory.
        return PhoneArchive.sha(token.getBytes(StandardCharsets.US_ASCII));
    }
    void forgetCatalogue() {
        recent = null;
        BoxPresentation.forgetCatalogue();
        // Clearing the token forces the next authenticate to reload the session from storage.
        token = "";
        expires = 0;
    }
    RemoteCatalogue recentCatalogue() throws Exception {
        Snapshot current = recent;
        // The snapshot is returned only for the same device, within 120 s of being saved, and
        // under the same token hash; otherwise the result is null.
        if (current != null && current.device.equals(device) && SystemClock.elapsedRealtime() -
                current.saved <= 120_000 && current.session.equals(sessionHash()))
            return current.catalogue;
        return null;
    }
    RemoteCatalogue nextPage(RemoteCatalogue current) throws Exception {
        if (current.complete()) throw new IOException("catalogue_complete");
        // Each page is a separate list job keyed by the cursor of the pages gathered so far.
        String job = create(new JSONObject().put("kind", "list").put("after", current.after));
        try {
            RemoteCatalogue next = current.append(await(job).getJSONObject("payload"));
            BoxPresentation.recordCatalogue(device, System.currentTimeMillis());
            // Only a complete catalogue is cached; partial pages are never published to the
            // snapshot.
            if (next.complete()) recent = new Snapshot(device, sessionHash(), next);
            return next;
        } finally { erase(job); }
    }
    void audio(ManualArchive.Entry entry, Consumer<byte[]> receiver) throws Exception {
        String job = create(new JSONObject().put("kind", "audio").put("event_id", entry.id).put("sha256", entry.sha));
        byte[] audio = null;
        try {
            await(job);
            // The download must be exactly 320_044 bytes, must report 10_000 ms from
            // EpisodeRules.wavDuration, and must hash to the entry's sha256 before the receiver
            // sees it.
            audio = request("/" + job + "/audio", "GET", null, 320_044);
            if (audio.length != 320_044 || EpisodeRules.wavDuration(audio) != 10_000 ||
                    !PhoneArchive.sha(audio).equals(entry.sha)) throw new IOException("sd_integrity");
            receiver.accept(audio);
        } catch (Throwable e) {
            // On any failure the buffer is zeroed before the exception propagates, and the job is
            // erased on both the failure and the success path.
            if (audio != null) Arrays.fill(audio, (byte) 0);
            erase(job);
            throw e;
        }
        erase(job);
    }
    private static final class Snapshot {
        final String device;
        final String session;
        final RemoteCatalogue catalogue;
        /**
         * Stamped with elapsedRealtime at construction; recentCatalogue measures the 120 s window
         * from this value.
         */
        final long saved = SystemClock.elapsedRealtime();
        Snapshot(String device, String session, RemoteCatalogue catalogue) {
            this.device = device;
            this.session = session;
            this.catalogue = catalogue;
        }
    }
}
