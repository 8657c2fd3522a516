/*
 * Drives a box over one LocalTls connection with a line protocol: each command is one ASCII line,
 * and each reply is one JSON line that must carry schema 1 and an ok flag. chunk also reads raw
 * clip bytes that follow a JSON header. connect opens the connection lazily and replaces it after
 * 180 requests or after any transport error. The lifecycle lock guards key, tls and the pending
 * socket, so close can tear down an in-progress connect from another thread. Public operations
 * synchronize on the instance, so at most one request is in flight; mutating commands are never
 * retried, while read-only ones get one retry on a fresh connection.
 */
package fr.alveren.pilot;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalSdClient implements AutoCloseable {
  /**
   * connect zeroes the char array passed to open as soon as open returns, so an implementation
   * must not keep it.
   */
  interface Connector { LocalTls open(char[] key, Socket socket) throws Exception; }
  interface Progress { void update(int imported, int skipped, int total); }

  /**
   * This lock is separate from the instance monitor because close is not synchronized on the
   * instance; it can therefore run while a synchronized request is blocked in I/O.
   */
  private final Object lifecycle = new Object();
  private final Connector connector;
  private char[] key;
  private volatile boolean closed;
  private Socket connecting;
  private volatile LocalTls tls;
  /**
   * requests counts commands sent on the current connection; fastSd mirrors the sd_play flag from
   * the last STATUS; selectedArchive switches listing and reads to the SD commands.
   */
  private int requests; private boolean fastSd; private boolean selectedArchive;

  LocalSdClient(String address, char[] localKey) throws Exception {
    this((key, socket) -> new LocalTls(address, key, socket), localKey);
    // The address is checked only after delegating, so a bad address still goes through close,
    // which wipes the stored key copy.
    try { LocalTls.address(address); } catch (Exception error) { close(); throw error; }
  }

  LocalSdClient(Connector connector, char[] localKey) throws Exception {
    // The caller's array is wiped once cloned, so this object becomes the only holder of the key.
    this.connector = connector; key = localKey.clone(); Arrays.fill(localKey, '\0');
    // Decoding only validates the key format; the decoded bytes are wiped at once.
    try { Arrays.fill(LocalTls.decode(key), (byte)0); }
    catch (Exception error) { close(); throw error; }
  }

  private synchronized void connect() throws Exception {
    Socket socket = new Socket(); char[] copy; LocalTls old;
    synchronized (lifecycle) {
      if (closed || key == null) { socket.close(); throw new IOException("local_closed"); }
      // The old connection is detached under the lock but closed outside it. Publishing the new
      // socket in connecting lets close abort a handshake that is blocked.
      copy = key.clone(); old = tls; tls = null; connecting = socket;
    }
    if (old != null) old.close();
    LocalTls opened;
    try { opened = connector.open(copy, socket); }
    catch (Exception error) {
      try { socket.close(); } catch (IOException ignored) {}
      // The field is cleared only if it still holds this socket, because close may already have
      // taken it.
      synchronized (lifecycle) { if (connecting == socket) connecting = null; }
      throw error;
    } finally { Arrays.fill(copy, '\0'); }
    synchronized (lifecycle) {
      connecting = null;
      // If close ran while open was blocked, the fresh connection is closed instead of being
      // published.
      if (closed) { opened.close(); throw new IOException("local_closed"); }
      tls = opened; requests = 0;
    }
  }

  /**
   * The reply is read byte by byte up to a newline. It is limited to 8192 printable ASCII bytes
   * and to the deadline, which is checked only between bytes; a blocking read is bounded by the
   * socket timeout that request sets.
   */
  private JSONObject response(int timeout) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    long deadline = System.nanoTime() + timeout * 1_000_000L;
    int value;
    while ((value = tls.input.read()) != -1) {
      if (System.nanoTime() > deadline || out.size() >= 8192) throw new IOException("local_response_limit");
      if (value == '\n') break;
      if (value < 32 || value > 126) throw new IOException("local_response");
      out.write(value);
    }
    // A negative value means the stream ended before any newline arrived.
    if (value < 0) throw new EOFException("local_disconnected");
    JSONObject object = new JSONObject(out.toString("US-ASCII"));
    if (object.optInt("schema") != 1) throw new IOException("local_schema");
    // When ok is false, the box's error code is carried in a Failure, with request_failed as the
    // default.
    if (!object.optBoolean("ok")) throw new Failure(object.optString("error", "request_failed"));
    return object;
  }

  /**
   * Marks a well-formed refusal from the box: the connection is still in sync, so request and
   * chunk rethrow it without closing or retrying.
   */
  static final class Failure extends IOException {
    final String code; Failure(String code) { super("local_" + code); this.code = code; }
  }

  private JSONObject request(String command, boolean mutating) throws Exception {
    if (closed) throw new IOException("local_closed");
    // At most 180 characters and no CR or LF, so each command fills exactly one protocol line.
    if (command.length() > 180 || command.indexOf('\n') >= 0 || command.indexOf('\r') >= 0)
      throw new IOException("local_command");
    for (int attempt = 0; attempt < (mutating ? 1 : 2); attempt++) {
      try {
        // The connection is replaced after 180 requests, so the 181st command goes out on a fresh
        // connection.
        if (tls == null || requests >= 180) connect();
        // SDPROBE waits up to 60 s, RETAIN and SDLIST up to 15 s, and every other command up to 5
        // s.
        requests++; int timeout = command.equals("SDPROBE") ? 60_000 : (command.startsWith("RETAIN ") || command.startsWith("SDLIST ") ? 15_000 : 5_000);
        tls.timeout(timeout);
        tls.output.write((command + "\n").getBytes(StandardCharsets.US_ASCII)); tls.output.flush();
        return response(timeout);
      }
      catch (Failure error) { throw error; }
      catch (Exception error) {
        // After a transport error the stream state is unknown, so the connection is dropped. For a
        // mutating command the box may already have applied it, so outcome_unknown is reported
        // instead of retrying.
        LocalTls old = tls; tls = null;
        if (old != null) old.close();
        if (mutating) throw new Failure("outcome_unknown");
        // A read-only command gets one more attempt on a new connection unless close has run.
        if (attempt == 1 || closed) throw error;
      }
    }
    throw new IOException("local_request");
  }

  synchronized void probeSelectedSd() throws Exception { request("SDPROBE", true); }

  synchronized void deleteSelectedSd(ManualArchive.Entry entry) throws Exception {
    // The receipt must confirm deletion and echo the same event id and sha256.
    JSONObject result = request("SDDELETE " + entry.id + " " + entry.sha, true);
    if (!result.optBoolean("deleted") || !entry.id.equals(result.optString("event_id")) ||
        !entry.sha.equals(result.optString("sha256"))) throw new IOException("local_sd_delete_receipt");
  }
  synchronized void selectedArchive(boolean enabled) { selectedArchive = enabled; }

  synchronized boolean retainPhoneClip(ManualArchive.Entry entry, String group) throws Exception {
    // The group is checked against SoundGroups before anything is sent.
    if (!SoundGroups.all().contains(group)) throw new IOException("local_selection");
    JSONObject result = request("RETAIN " + entry.id + " " + entry.sha + " " + group, true);
    if ((!result.optBoolean("stored") && !result.optBoolean("deleted")) ||
        !entry.id.equals(result.optString("event_id")) || !entry.sha.equals(result.optString("sha256")))
      throw new IOException("local_sd_retention_receipt");
    // Returns true when the box kept the clip and false when it deleted it; either answer is
    // accepted as a receipt.
    return !result.optBoolean("deleted");
  }

  synchronized void validatedPhoneClip(ManualArchive.Entry entry) throws Exception {
    JSONObject result = request("VALIDATED " + entry.id + " " + entry.sha + " bark", true);
    if (!result.optBoolean("validated") || !entry.id.equals(result.optString("event_id")) ||
        !entry.sha.equals(result.optString("sha256"))) throw new IOException("local_validation_receipt");
  }

  synchronized int gain(int deciDb) throws Exception {
    if (!MicrophoneLevels.validGain(deciDb)) throw new IOException("local_gain_bounds");
    JSONObject result = request("GAIN " + deciDb, true);
    if (!result.has("gain_deci") || result.getInt("gain_deci") != deciDb)
      throw new IOException("local_gain_receipt");
    return deciDb;
  }

  synchronized void captureNow() throws Exception {
    // STATUS is queried first, which also refreshes fastSd.
    if (!status().optBoolean("capture_request_supported")) throw new IOException("capture_firmware_required");
    if (!request("CAPTURE", true).optBoolean("capture_requested")) throw new IOException("capture_not_accepted");
  }

  synchronized JSONObject status() throws Exception {
    JSONObject value = request("STATUS", false); fastSd = value.optBoolean("sd_play"); return value;
  }

  synchronized void stop() throws Exception { request("STOP", true); }

  synchronized void mode(boolean manual) throws Exception {
    request("MODE " + (manual ? "local_manual" : "cloud_ai"), true);
  }

  synchronized void watchPhone() throws Exception {
    request("WATCH " + System.currentTimeMillis() / 1000L, true);
  }

  synchronized void phoneMode() throws Exception {
    request("MODE local_phone", true);
  }

  synchronized byte[] readPhoneClip(ManualArchive.Entry entry) throws Exception {
    // Fast path: with the SD archive selected, sd_play reported and a 320044-byte clip, a
    // whole-clip chunk call sends a single SDPLAY.
    if (selectedArchive && fastSd && entry.bytes == 320_044L) try {
      byte[] direct = chunk(entry, 0, (int) entry.bytes);
      if (!PhoneArchive.sha(direct).equals(entry.sha)) {
        Arrays.fill(direct, (byte) 0);
        throw new IOException("local_clip_integrity");
      }
      return direct;
    } catch (Failure error) {
      // Only sd_unavailable and invalid_request fall back to block reads, and they turn the fast
      // path off for later calls. An integrity mismatch is not a Failure, so it propagates.
      if (!error.code.equals("sd_unavailable") && !error.code.equals("invalid_request")) throw error;
      fastSd = false;
    }
    // Fallback path: 16384-byte blocks under a 20 s overall deadline, with cancellation checked
    // before each block.
    int size = (int) entry.bytes; byte[] output = new byte[size];
    try {
      long deadline = System.nanoTime() + 20_000_000_000L;
      for (int offset = 0; offset < size;) {
        if (System.nanoTime() > deadline) throw new InterruptedIOException("local_clip_deadline");
        if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("local_cancelled");
        int block = Math.min(16_384, size - offset); byte[] part = chunk(entry, offset, block);
        try {
          System.arraycopy(part, 0, output, offset, block); offset += block;
        } finally { Arrays.fill(part, (byte) 0); }
      }
      if (!PhoneArchive.sha(output).equals(entry.sha)) throw new IOException("local_clip_integrity");
      return output;
    } catch (Throwable error) { Arrays.fill(output, (byte) 0); throw error; }
  }

  synchronized void acknowledgePhoneClip(ManualArchive.Entry entry) throws Exception {
    JSONObject reply = request("ACK " + entry.id + " " + entry.sha, true);
    // A mismatched echo is reported as outcome_unknown, because the box's view of the ACK cannot
    // be known.
    if (!reply.getString("event_id").equals(entry.id) ||
        !reply.getString("sha256").equals(entry.sha)) throw new Failure("outcome_unknown");
  }

  synchronized void start(int seconds) throws Exception {
    // Recording length must be between 10 and 3600 seconds; the current Unix time in seconds is
    // appended.
    if (seconds < 10 || seconds > 3_600) throw new IOException("local_duration");
    request("START " + seconds + " " + (System.currentTimeMillis() / 1000), true);
  }

  private JSONObject cataloguePage(String cursor) throws Exception {
    if (!selectedArchive) return request("LIST " + cursor, false);
    // SDLIST is tried up to 3 times when the code is busy_or_stopped_required, sd_integrity or
    // sd_unavailable. The connection is released between tries and the waits are 600 ms, then 1200
    // ms.
    for (int attempt = 0; attempt < 3; attempt++) try { return request("SDLIST " + cursor, false); } catch (Failure error) {
      if (attempt == 2 || closed || (!"busy_or_stopped_required".equals(error.code) &&
          !"sd_integrity".equals(error.code) && !"sd_unavailable".equals(error.code))) throw error;
      releaseConnection(); Thread.sleep(600L * (attempt + 1));
    }
    throw new IOException("local_catalogue");
  }

  synchronized List<ManualArchive.Entry> catalogue() throws Exception { return catalogue(unused -> {}); }
  /**
   * Pages through the box's catalogue from cursor "-". Each page holds at most 16 entries, and ids
   * must be unique, at most 4096 in total, and greater than the page's cursor. next must be empty
   * at the end or else equal the last id received; a repeated cursor or more than 256 pages fails
   * as a cycle.
   */
  synchronized List<ManualArchive.Entry> catalogue(IntConsumer observed) throws Exception {
    ArrayList<ManualArchive.Entry> result = new ArrayList<>(); HashSet<String> ids = new HashSet<>();
    HashSet<String> cursors = new HashSet<>(); String cursor = "-";
    while (cursors.add(cursor)) {
      if (cursors.size() > 256) throw new IOException("local_catalogue_cycle");
      JSONObject page = cataloguePage(cursor); JSONArray rows = page.getJSONArray("entries");
      if (rows.length() > 16) throw new IOException("local_catalogue_limit");
      for (int index = 0; index < rows.length(); index++) {
        ManualArchive.Entry entry = new ManualArchive.Entry(rows.getString(index).getBytes(StandardCharsets.US_ASCII));
        if (!ids.add(entry.id) || ids.size() > 4096 || (!cursor.equals("-") && entry.id.compareTo(cursor) <= 0))
          throw new IOException("local_catalogue_order");
        result.add(entry);
      }
      cursor = page.getString("next");
      if (!cursor.isEmpty() && (rows.length() == 0 || !cursor.equals(result.get(result.size()-1).id)))
        throw new IOException("local_catalogue_cursor");
      // observed receives the running total after each page, for example 16 and then 23.
      observed.accept(result.size()); if (cursor.isEmpty()) return result;
    }
    throw new IOException("local_catalogue_cycle");
  }

  private synchronized byte[] chunk(ManualArchive.Entry entry, int offset, int bytes) throws Exception {
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        // exact selects SDPLAY for a whole 320044-byte SD clip and allows it a 15 s window instead
        // of 5 s.
        boolean exact = selectedArchive && bytes == 320_044 && offset == 0;
        JSONObject meta = request((exact ? "SDPLAY " + entry.id + " " + entry.sha : (selectedArchive ? "SDGET " : "GET ") +
            entry.id + " " + offset + " " + bytes + " " + entry.sha), false);
        // The header must echo the requested id, digest, offset and length, and the clip's full
        // size.
        if (!meta.getString("event_id").equals(entry.id) || !meta.getString("sha256").equals(entry.sha) ||
            meta.getLong("offset") != offset || meta.getLong("bytes") != bytes ||
            meta.getLong("total") != entry.bytes) throw new IOException("local_chunk_header");
        byte[] data = new byte[bytes]; long cycle = System.nanoTime() + (exact ? 15_000_000_000L : 5_000_000_000L);
        for (int received = 0; received < bytes;) {
          long remaining = (cycle - System.nanoTime()) / 1_000_000L;
          if (remaining <= 0) throw new InterruptedIOException("local_download_deadline");
          // Each read waits at most 5 s and never longer than what is left of the window, with a
          // floor of 1 ms.
          tls.timeout((int)Math.max(1L, Math.min(5_000L, remaining)));
          int read = tls.input.read(data, received, bytes - received);
          if (read <= 0) throw new EOFException("local_partial"); received += read;
        }
        return data;
      } catch (Failure error) { throw error; }
      catch (Exception error) {
        // A failed read can leave payload bytes unread in the stream, so the connection is dropped
        // before the single retry.
        LocalTls old = tls; tls = null; if (old != null) old.close();
        if (attempt == 1 || closed) throw error;
      }
    }
    throw new IOException("local_partial");
  }

  synchronized int[] importAll(ManualArchive archive, List<ManualArchive.Entry> entries) throws Exception {
    return importAll(archive, entries, (i,s,t) -> {});
  }
  /**
   * For each entry, the archive pulls bytes through chunk; a true result counts as imported and
   * false as already present. progress runs after each entry, and the result is {imported,
   * existing}.
   */
  synchronized int[] importAll(ManualArchive archive, List<ManualArchive.Entry> entries, Progress progress) throws Exception {
    int imported = 0, existing = 0;
    for (ManualArchive.Entry entry : entries) {
      if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("local_cancelled");
      if (archive.importRemote(entry, (offset, bytes) -> {
        if (closed) throw new InterruptedIOException("local_cancelled");
        return chunk(entry, offset, bytes);
      })) imported++; else existing++;
      progress.update(imported, existing, entries.size());
    }
    return new int[] { imported, existing };
  }

  /**
   * Drops the current connection; the next request reconnects.
   */
  synchronized void releaseConnection() {
    LocalTls old; synchronized (lifecycle) { old = tls; tls = null; }
    if (old != null) old.close();
  }
  @Override public void close() {
    LocalTls active; Socket pending; char[] secret;
    // Everything is detached under the lock, so this can run more than once and races with
    // connect; the socket, the connection and the key are released outside it.
    synchronized (lifecycle) { closed = true; active = tls; tls = null; pending = connecting; connecting = null; secret = key; key = null; }
    if (pending != null) try { pending.close(); } catch (IOException ignored) {}
    if (active != null) active.close();
    if (secret != null) Arrays.fill(secret, '\0');
  }
}
