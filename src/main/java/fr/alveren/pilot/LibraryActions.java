/*
 * Keeps a per-owner on-disk journal of pending library actions, one JSON file per operation, and
 * overlays those actions onto event lists. Callers build an Operation, persist it with append,
 * reload the journal with pending, which first finishes any interrupted writes, and remove an
 * entry with complete once a matching receipt arrives. All file work in every instance serializes
 * on the static LOCK. project applies the pending list to copies of events so they show the
 * expected outcome before the receipt.
 */
package fr.alveren.pilot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LibraryActions {
  /**
   * Static, so instances for different owners also serialize on this one monitor.
   */
  static final Object LOCK = new Object();
  private static final AtomicLong CLOCK = new AtomicLong();

  static final class Operation {
    final String id;
    final String action;
    final String scope;
    final LinkedHashSet<String> ids;
    final long before;
    final long order;

    Operation(String action, String scope, Collection<String> ids) {
      this(UUID.randomUUID().toString(), action, scope, ids, System.currentTimeMillis(),
          CLOCK.updateAndGet(value -> Math.max(value + 1, System.currentTimeMillis() * 1000)));
    }

    Operation(String id, String action, String scope, Collection<String> ids, long before,
        long order) {
      // The same checks run for operations read back from disk, so a corrupt journal entry fails
      // to load; only the ids scope requires a non-empty id list.
      if (!uuid(id) || !Arrays.asList("trash", "restore", "keep", "delete").contains(action)
          || !Arrays.asList("ids", "active", "trash", "all").contains(scope) || ids.size() > 4000
          || scope.equals("ids") && ids.isEmpty() || before <= 0 || order < 0) {
        throw new IllegalArgumentException("library_action");
      }
      this.id = id;
      this.action = action;
      this.scope = scope;
      this.ids = new LinkedHashSet<>(ids);
      // The set drops duplicates, so a size change means an id was repeated; each id must also be
      // a canonical UUID.
      if (this.ids.size() != ids.size()
          || this.ids.stream().anyMatch(value -> !uuid(value))) {
        throw new IllegalArgumentException("library_ids");
      }
      this.before = before;
      this.order = order;
    }

    JSONObject request() throws Exception {
      JSONArray array = new JSONArray();
      for (String value : ids) array.put(value);
      return new JSONObject().put("schema_version", 1).put("operation_id", id)
          .put("action", action).put("scope", scope).put("ids", array)
          .put("before", Instant.ofEpochMilli(before).toString());
    }

    JSONObject saved() throws Exception {
      return request().put("order", order);
    }

    static Operation read(JSONObject value) throws Exception {
      JSONArray array = value.getJSONArray("ids");
      List<String> ids = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
      return new Operation(value.getString("operation_id"), value.getString("action"),
          value.getString("scope"), ids,
          Instant.parse(value.getString("before")).toEpochMilli(),
          value.getLong("order"));
    }

    /**
     * Listed ids match whatever the scope. Otherwise an event matches only if it started no later
     * than before, is in a terminal state and fits the scope; a missing or unparsable started_at
     * never matches.
     */
    boolean matches(JSONObject event) {
      if (ids.contains(event.optString("event_id"))) return true;
      if (scope.equals("ids")) return false;
      long started;
      try {
        started = Instant.parse(event.optString("started_at")).toEpochMilli();
      } catch (Exception ignored) {
        return false;
      }
      if (started > before) return false;
      String state = event.optString("state");
      if (!state.equals("succeeded") && !state.equals("failed")
          && !state.equals("complete")) return false;
      // Trashed means selection_state trash or an ignored review status, read from
      // effective_review_status with review_status as the fallback.
      boolean trash = event.optString("selection_state").equals("trash")
          || event.optString("effective_review_status",
              event.optString("review_status")).equals("ignored");
      return scope.equals("all") || scope.equals("trash") && trash
          || scope.equals("active") && !trash;
    }
  }

  private final File directory;
  private final PhoneArchive.DirectorySync sync;

  /**
   * The journal directory is named by the PhoneArchive.sha digest of the owner, and root is synced
   * so the new entry is durable.
   */
  LibraryActions(File root, String owner, PhoneArchive.DirectorySync sync) throws Exception {
    if (owner == null || owner.isEmpty()) throw new IOException("library_owner");
    this.sync = sync;
    synchronized (LOCK) {
      folder(root);
      directory = new File(root, PhoneArchive.sha(owner.getBytes(StandardCharsets.UTF_8)));
      folder(directory);
      sync.sync(root);
    }
  }

  /**
   * The round-trip comparison rejects non-canonical spellings that UUID.fromString would accept,
   * such as uppercase.
   */
  private static boolean uuid(String value) {
    try {
      return value != null && UUID.fromString(value).toString().equals(value);
    } catch (Exception ignored) {
      return false;
    }
  }

  private static void folder(File value) throws Exception {
    if (Files.isSymbolicLink(value.toPath())
        || !value.isDirectory() && !value.mkdir()) {
      throw new IOException("library_directory");
    }
  }

  /**
   * Idempotent: identical bytes already on disk are a no-op, while different bytes raise
   * library_conflict. The .next temp is fsynced and atomically renamed, then the directory synced,
   * so a failure or crash leaves nothing, a partial .next that pending drops, a complete .next
   * that pending recovers, or the final file.
   */
  void append(Operation operation) throws Exception {
    synchronized (LOCK) {
      File file = new File(directory, operation.id + ".json");
      File temp = new File(directory, operation.id + ".next");
      if (Files.isSymbolicLink(file.toPath()) || Files.isSymbolicLink(temp.toPath())) {
        throw new IOException("library_symlink");
      }
      byte[] bytes = operation.saved().toString().getBytes(StandardCharsets.UTF_8);
      if (bytes.length > 262144) throw new IOException("library_size");
      if (file.exists()) {
        if (!Arrays.equals(bytes, Files.readAllBytes(file.toPath()))) {
          throw new IOException("library_conflict");
        }
        return;
      }
      try (FileOutputStream output = new FileOutputStream(temp)) {
        output.write(bytes);
        output.getFD().sync();
      }
      Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
      sync.sync(directory);
    }
  }

  private Operation readFile(File file, String expected) throws Exception {
    if (Files.isSymbolicLink(file.toPath()) || file.length() > 262144) {
      throw new IOException("library_integrity");
    }
    Operation operation = Operation.read(new JSONObject(
        new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    // The name must be the stored id plus the suffix, so a file copied under another id is
    // refused.
    if (!file.getName().equals(operation.id + expected)) {
      throw new IOException("library_identity");
    }
    return operation;
  }

  List<Operation> pending() throws Exception {
    synchronized (LOCK) {
    List<Operation> operations = new ArrayList<>();
    // Interrupted appends are finished first: a partial .next is deleted, a .next matching an
    // existing .json is deleted, otherwise it is renamed into place; a mismatch aborts the whole
    // load.
    File[] recovered = directory.listFiles((folder, name) -> name.endsWith(".next"));
    if (recovered == null || recovered.length > 4000) {
      throw new IOException("library_count");
    }
    for (File file : recovered) {
      Operation operation;
      try {
        operation = readFile(file, ".next");
      } catch (JSONException torn) {
        // An append cut short before its sync was never acknowledged: its partial .next goes.
        Files.delete(file.toPath());
        sync.sync(directory);
        continue;
      }
      File target = new File(directory, operation.id + ".json");
      if (target.exists()) {
        readFile(target, ".json");
        if (!Arrays.equals(Files.readAllBytes(file.toPath()),
            Files.readAllBytes(target.toPath()))) {
          throw new IOException("library_conflict");
        }
        Files.delete(file.toPath());
      } else {
        Files.move(file.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
      }
      sync.sync(directory);
    }
    File[] files = directory.listFiles((folder, name) -> name.endsWith(".json"));
    if (files == null || files.length > 4000) throw new IOException("library_count");
    for (File file : files) operations.add(readFile(file, ".json"));
    operations.sort(Comparator.comparingLong(operation -> operation.order));
    return operations;
    }
  }

  /**
   * Missing files are ignored, so repeating complete for the same receipt is harmless.
   */
  void complete(Operation operation, JSONObject receipt) throws Exception {
    if (receipt.optInt("schema_version") != 1
        || !operation.id.equals(receipt.optString("operation_id"))
        || !operation.action.equals(receipt.optString("action"))
        || !receipt.optBoolean("completed")) {
      throw new IOException("library_receipt");
    }
    synchronized (LOCK) {
      Files.deleteIfExists(new File(directory, operation.id + ".json").toPath());
      sync.sync(directory);
    }
  }

  static JSONArray project(JSONArray events, List<Operation> operations,
      Set<String> favorites, boolean strictSound) throws Exception {
    JSONArray projected = new JSONArray();
    for (int index = 0; index < events.length(); index++) {
      // Re-parsing the text makes a deep copy, leaving the caller's events untouched.
      JSONObject event = new JSONObject(events.getJSONObject(index).toString());
      boolean deleted = false;
      // Applied in list order, each match overwrites the fields, so with pending's sort the latest
      // action wins; a matching delete ends the loop.
      for (Operation operation : operations) {
        if (!operation.matches(event)) continue;
        if (operation.action.equals("delete")) {
          // A pending delete hides the event entirely.
          deleted = true;
          break;
        }
        // trash gives ignored, keep gives kept and restore gives unreviewed; only ignored moves
        // the event to trash.
        String status = operation.action.equals("trash") ? "ignored"
            : operation.action.equals("keep") ? "kept" : "unreviewed";
        event.put("review_status", status).put("effective_review_status", status)
            .put("selection_state", status.equals("ignored") ? "trash" : "selected")
            .put("selection_reason", "manual_" + operation.action)
            .put("action_pending", true);
      }
      if (!deleted) {
        projected.put(StrictSoundProfile.enforce(event, favorites, strictSound));
      }
    }
    return projected;
  }
}
