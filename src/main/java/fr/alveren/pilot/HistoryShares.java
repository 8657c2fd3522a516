/*
 * Talks to a remote SD service over HTTPS for one Box device, using a bearer grant token. It
 * fetches an event's audio and creates, lists and revokes share links. request is the single
 * transport and json parses its body. job posts a job spec, reports its path and polls until the
 * job is ready; erase deletes it afterwards. audio downloads a WAV and verifies it against an
 * archive entry. create sends manifests and kinds, and on a catalogue-refresh conflict pages the
 * catalogue through refresh and retries once.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Remote SD access for a Box: audio download through jobs, and share links. */
final class HistoryShares {
  private static final String BASE = "https://service.example/v1/remote-sd/";
  /**
   * Lowercase hex only; uppercase ids are rejected.
   */
  private static final String UUID =
      "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";
  /**
   * Overall polling window for one job.
   */
  private static final long DEADLINE_MS = 55_000L;
  /**
   * Byte limit for audio bodies. Other success bodies are capped at 65_536 bytes and error bodies
   * at 8192.
   */
  private static final int AUDIO_CAP = 320_044;
  private final String device;
  private final String token;

  /**
   * Both values are validated before they are stored. The device id must be "box_" followed by 32
   * lowercase hex digits, since it goes straight into every URL.
   */
  HistoryShares(String deviceId, String grantToken) throws IOException {
    if (!SessionRules.token(grantToken)) throw new IOException("login_required");
    if (!deviceId.matches("box_[0-9a-f]{32}")) throw new IOException("device_missing");
    device = deviceId;
    token = grantToken;
  }

  /**
   * Applied to job and share ids before they are placed in a path, so only UUID-shaped values
   * reach the URL.
   */
  private static String id(String value) throws IOException {
    if (!value.matches(UUID)) throw new IOException("remote_id");
    return value;
  }

  private static void check() throws InterruptedIOException {
    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
  }

  /**
   * Interruption is checked first. Any status other than 200 becomes an ApiClient.Failure carrying
   * the body's "error" field, or "remote_error" when the body has none.
   */
  private byte[] request(String path, String method, JSONObject body) throws Exception {
    check();
    URL url = new URL(BASE + device + path);
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // Never follow a redirect with the Authorization header attached.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(RequestBudget.connectMillis());
    connection.setReadTimeout(15_000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Authorization", "Bearer " + token);
    // The path suffix selects audio mode, which changes both the Accept header and the size cap.
    boolean audio = path.endsWith("/audio");
    connection.setRequestProperty("Cache-Control", "no-store");
    connection.setRequestProperty("Accept", audio ? "audio/wav" : "application/json");
    // Disconnect a silent peer once the overall budget for this request is spent.
    ScheduledFuture<?> watchdog = RequestBudget.arm(connection::disconnect, 20_000L);
    try {
      if (body != null) {
        byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Sends an exact Content-Length for the encoded body.
        connection.setFixedLengthStreamingMode(raw.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(raw); }
      }
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        byte[] raw = ApiClient.readBounded(connection.getErrorStream(), 8192);
        String code;
        try {
          code = new JSONObject(new String(raw, StandardCharsets.UTF_8))
              .optString("error", "remote_error");
        } catch (Exception ignored) { code = "remote_error"; }
        throw new ApiClient.Failure(status, code, 0, "history");
      }
      return ApiClient.readBounded(connection.getInputStream(),
          audio ? AUDIO_CAP : 65_536);
    } finally {
      // The watchdog is cancelled first, and the connection is always closed, even on failure.
      watchdog.cancel(false);
      connection.disconnect();
    }
  }

  private JSONObject json(String path, String method, JSONObject body) throws Exception {
    return new JSONObject(new String(request(path, method, body), StandardCharsets.UTF_8));
  }

  private JSONObject job(JSONObject spec, Consumer<String> created)
      throws Exception {
    // The job id is checked before it forms the poll path. The path is handed to created before
    // polling, so the caller can delete the job even if polling throws.
    String path = "/jobs/" + id(json("/jobs", "POST", spec).getString("job_id"));
    created.accept(path);
    // Uses the monotonic nanoTime clock: 55_000 ms × 1_000_000 = 55_000_000_000 ns.
    long deadline = System.nanoTime() + DEADLINE_MS * 1_000_000L;
    // Poll every 400 ms until the job is ready or failed, or the deadline passes.
    while (System.nanoTime() < deadline) {
      JSONObject current = json(path, "GET", null);
      String state = current.getString("state");
      if ("ready".equals(state)) return current;
      if ("failed".equals(state)) {
        throw new IOException("sd_unavailable");
      }
      // Other states keep polling. An interrupt ends the sleep with InterruptedException.
      Thread.sleep(400);
    }
    throw new IOException("box_offline");
  }

  private void erase(String path) {
    if (path == null) return;
    // Clear the interrupt flag so the DELETE can run, then restore it.
    boolean interrupted = Thread.interrupted();
    // Deletion is best effort; its failures are dropped.
    try { request(path, "DELETE", null); } catch (Exception ignored) {
    } finally {
      if (interrupted) Thread.currentThread().interrupt();
    }
  }

  byte[] audio(ManualArchive.Entry entry) throws Exception {
    // One-element holder, because the lambda cannot assign a local variable.
    String[] jobPath = new String[1];
    byte[] wav = null;
    try {
      job(new JSONObject().put("kind", "audio").put("event_id", entry.id)
          .put("sha256", entry.sha), path -> jobPath[0] = path);
      wav = request(jobPath[0] + "/audio", "GET", null);
      check();
      // The bytes must match the entry's size, the WAV duration read by EpisodeRules and the
      // PhoneArchive.sha digest; otherwise sd_integrity is thrown.
      if (wav.length != entry.bytes || EpisodeRules.wavDuration(wav) != entry.duration
          || !PhoneArchive.sha(wav).equals(entry.sha)) throw new IOException("sd_integrity");
      return wav;
    } catch (Throwable problem) {
      // Wipe partially received audio; the job is deleted in finally.
      if (wav != null) Arrays.fill(wav, (byte) 0);
      throw problem;
    } finally {
      erase(jobPath[0]);
    }
  }

  /** Convert selected records to their manifests. All records must come from
   * the given device, with 1 to 20 distinct events. */
  static JSONArray manifests(String device, JSONArray selected) throws Exception {
    // The count is checked before any entry is built. Each manifest is then added as a US-ASCII
    // string.
    if (selected.length() < 1 || selected.length() > 20) throw new IOException("share_limit");
    Set<String> ids = new HashSet<>();
    JSONArray result = new JSONArray();
    for (int i = 0; i < selected.length(); ++i) {
      JSONObject item = selected.getJSONObject(i);
      if (!device.equals(item.optString("device_id"))) throw new IOException("mixed_devices");
      ManualArchive.Entry entry = HistoryBundle.entry(item);
      if (!ids.add(entry.id)) throw new IOException("duplicate_event");
      result.put(new String(entry.manifest, StandardCharsets.US_ASCII));
    }
    return result;
  }

  /** Page through the SD catalogue until every requested manifest has been
   * seen; fails once the complete catalogue still lacks one. */
  private void refresh(JSONArray requested, HistoryBundle.Progress callback) throws Exception {
    // pending holds the manifest strings still unseen. The callback receives the 1-based page
    // number before each fetch, and every page's job is deleted after use.
    Set<String> pending = new HashSet<>();
    for (int i = 0; i < requested.length(); ++i) pending.add(requested.getString(i));
    RemoteCatalogue catalogue = RemoteCatalogue.EMPTY;
    while (true) {
      callback.update(catalogue.pages + 1);
      String[] jobPath = new String[1];
      try {
        JSONObject payload = job(new JSONObject().put("kind", "list")
            .put("after", catalogue.after), path -> jobPath[0] = path)
            .getJSONObject("payload");
        catalogue = catalogue.append(payload);
        for (ManualArchive.Entry entry : catalogue.entries) {
          pending.remove(new String(entry.manifest, StandardCharsets.US_ASCII));
        }
        if (pending.isEmpty()) return;
      } finally {
        erase(jobPath[0]);
      }
      // Only reached while manifests are still missing. A complete catalogue at this point means
      // they are not on the card.
      if (catalogue.complete()) throw new IOException("not_on_sd");
    }
  }

  /** Validates a share response: share id, listen URL with its fragment, count and expiry. */
  static String checkedUrl(JSONObject response, int expectedCount) throws Exception {
    // Any missing key throws from getString, getInt or getLong. The listen URL must carry exactly
    // 43 URL-safe base64 characters after the '#'.
    id(response.getString("share_id"));
    String value = response.getString("url");
    if (!value.matches("https://service\\.example/v1" +
        "/listen#[A-Za-z0-9_-]{43}") || response.getInt("count") != expectedCount
        || response.getLong("expires_at") <= 0) throw new IOException("remote_link");
    return value;
  }

  /** Manifests and kinds only. */
  static JSONObject shareBody(String device, JSONArray selected) throws Exception {
    JSONArray entries = manifests(device, selected);
    JSONArray kinds = new JSONArray();
    for (int i = 0; i < selected.length(); ++i) {
      // kinds is parallel to entries and in the same order.
      kinds.put(HistoryIndex.kind(selected.getJSONObject(i)).name());
    }
    return new JSONObject().put("entries", entries).put("kinds", kinds);
  }

  JSONObject create(JSONArray selected, HistoryBundle.Progress callback) throws Exception {
    JSONObject body = shareBody(device, selected);
    JSONArray entries = body.getJSONArray("entries");
    JSONObject response;
    try { response = json("/shares", "POST", body); } catch (ApiClient.Failure failure) {
      // Only a 409 carrying catalogue_refresh_required triggers the refresh. The retry happens
      // once, and its failure propagates.
      if (failure.status != HttpURLConnection.HTTP_CONFLICT
          || !"catalogue_refresh_required".equals(failure.code)) throw failure;
      refresh(entries, callback);
      response = json("/shares", "POST", body);
    }
    // Validates the response but returns it whole.
    checkedUrl(response, selected.length());
    return response;
  }

  JSONArray list() throws Exception {
    return json("/shares", "GET", null).getJSONArray("shares");
  }

  void revoke(String shareId) throws Exception {
    JSONObject response = json("/shares/" + id(shareId), "DELETE", null);
    // Revocation counts only when the response has deleted set to true.
    if (!response.optBoolean("deleted")) throw new IOException("share_not_deleted");
  }
}
