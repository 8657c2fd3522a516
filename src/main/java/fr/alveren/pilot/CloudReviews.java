/*
 * Turns server review rows into library display rows and sends pending local reviews back. In
 * non-LEGACY modes, project merges the journal's reconciled review with a ServerSelection
 * decision; in LEGACY mode it takes a SoundSelection decision from the top predictions. Either way
 * it writes the selection_* fields and passes the row through StrictSoundProfile.enforce.
 * mergeLocal overlays rows recorded on the device, and flush sends dirty journal entries through a
 * Network, handling conflicts and blocks. The count helpers and visible only read the fields that
 * project wrote.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudReviews {
    static JSONArray project(
            JSONArray source, Set<String> selected, boolean catalogVerified,
            ReviewJournal journal
    ) throws Exception {
        // LEGACY mode never reads catalog; it is 1 when the catalog is verified and 0 otherwise.
        return project(source, selected, catalogVerified, journal,
                ServerSelection.Mode.LEGACY, catalogVerified ? 1 : 0);
    }

    static JSONArray project(
            JSONArray source, Set<String> selected, boolean catalogVerified,
            ReviewJournal journal, ServerSelection.Mode mode, long catalog
    ) throws Exception {
        JSONArray result = new JSONArray();
        // Computed once per call and used only by the LEGACY path.
        String catalogSignature = SoundSelection.signature(selected);
        for (int index = 0; index < source.length(); index++) {
            // The string round trip makes a deep copy, so rows in source are never modified.
            JSONObject copy = new JSONObject(source.getJSONObject(index).toString());
            if (mode != ServerSelection.Mode.LEGACY) {
                String event = copy.getString("event_id");
                ReviewJournal.Row local = journal.get(event);
                // A row the server marks selection_offline takes the status and revision of a
                // clean local journal entry before reconciling; a dirty entry is not substituted
                // here.
                if (copy.optBoolean("selection_offline") && local != null && !local.dirty) {
                    copy.put("review_status", local.status)
                        .put("review_revision", local.remoteRevision);
                }
                ReviewJournal.Row snapshot = journal.reconcileServer(
                        event, copy.optString("review_status", "unreviewed"),
                        copy.optLong("review_revision"));
                // Only MANAGED asks the server selection. Other non-LEGACY modes get a null
                // decision, which gives pending with selection_sync_required unless a manual
                // review applies.
                JSONObject decision = mode == ServerSelection.Mode.MANAGED
                        ? ServerSelection.read(copy, catalog, snapshot.remoteRevision,
                                journal, selected) : null;
                // A manual review overrides the server's selection.
                boolean manual = (snapshot.dirty && !ReviewJournal.automatic(snapshot))
                        || snapshot.status.equals("kept") || snapshot.status.equals("ignored");
                String state = manual ? (snapshot.status.equals("kept")
                        ? "selected" : snapshot.status.equals("ignored")
                        ? "trash" : "pending") : decision == null
                        ? "pending" : decision.getString("state");
                String reason = manual ? (snapshot.status.equals("kept")
                        ? "manual_keep" : snapshot.status.equals("ignored")
                        ? "manual_ignore" : "selection_sync_required")
                        : decision == null ? "selection_sync_required" : decision.getString("reason");
                String group = manual ? "" : decision == null ? "" : decision.getString("group");
                copy.put("selection_state", state)
                    .put("selection_reason", reason)
                    .put("effective_review_status", snapshot.status)
                    .put("selection_ambiguous", !manual && decision != null
                            && decision.optBoolean("ambiguous"))
                    .put("selection_group", group)
                    .put("selection_retry", !manual && decision == null);
                // The category becomes the label at the same index in LABELS as the group has in
                // IDS.
                if (!group.isEmpty()) copy.put("category",
                        SoundGroups.LABELS[Arrays.asList(
                                SoundGroups.IDS).indexOf(group)]);
                result.put(StrictSoundProfile.enforce(copy, selected,
                        catalogVerified));
                continue;
            }
            JSONObject inference = copy.optJSONObject("result");
            JSONArray classes = inference == null ? null : inference.optJSONArray("classes");
            List<SoundSelection.Prediction> predictions = new ArrayList<>();
            if (classes != null) {
                // At most the first 21 classes are read; null entries are skipped.
                for (int rank = 0; rank < Math.min(21,
                        classes.length()); rank++) {
                    JSONObject item = classes.optJSONObject(rank);
                    if (item == null) continue;
                    // The label falls back from label to name to display_name, then "". Confidence
                    // falls back from confidence to score, then NaN.
                    String label = item.optString("label", item.optString("name",
                            item.optString("display_name")));
                    double confidence = item.optDouble("confidence",
                            item.optDouble("score", Double.NaN));
                    predictions.add(new SoundSelection.Prediction(label, confidence));
                }
            }
            // A row counts as successful only with a verified catalog and a state of succeeded or
            // complete.
            boolean successful = catalogVerified && (
                    copy.optString("state").equals("succeeded")
                    || copy.optString("state").equals("complete"));
            SoundSelection.Decision decision = SoundSelection.decide(
                    successful, predictions, selected);
            ReviewJournal.Row journalRow = journal.reconcile(
                    copy.getString("event_id"),
                    copy.optString("review_status", "unreviewed"),
                    copy.optLong("review_revision"), catalogSignature, decision);
            // A kept or ignored journal status overrides the computed state.
            String state = journalRow.status.equals("kept") ? "selected"
                    : journalRow.status.equals("ignored") ? "trash" : decision.state;
            copy.put("selection_state", state)
                .put("selection_reason", journalRow.reason)
                .put("effective_review_status", journalRow.status)
                .put("selection_ambiguous", decision.ambiguous)
                .put("selection_group", decision.group);
            // A kept row keeps its server category; otherwise the group's label replaces it.
            if (!decision.group.isEmpty() && !journalRow.status.equals("kept")) {
                copy.put("category", SoundGroups.LABELS[Arrays.asList(
                        SoundGroups.IDS).indexOf(decision.group)]);
            }
            result.put(StrictSoundProfile.enforce(copy, selected,
                    catalogVerified));
        }
        return result;
    }

    /**
     * Rows are keyed by event_id in insertion order, so a later duplicate in remote replaces an
     * earlier one. A local row wins when the server has none or the server row is itself offline.
     * Otherwise the server row stays, marked with local audio only when both audio_sha256 values
     * are the same 64-hex hash, and flagged local_audio_conflict when they differ or the server
     * hash is malformed.
     */
    static JSONArray mergeLocal(JSONArray remote, JSONArray local) throws Exception {
        LinkedHashMap<String, JSONObject> rows =
                new LinkedHashMap<>();
        for (int index = 0; index < remote.length(); index++) {
            JSONObject row = remote.getJSONObject(index);
            rows.put(row.getString("event_id"), row);
        }
        for (int index = 0; index < local.length(); index++) {
            JSONObject row = local.getJSONObject(index);
            String event = row.getString("event_id");
            JSONObject existing = rows.get(event);
            boolean newer = existing == null || existing.optBoolean("selection_offline");
            if (!newer && (
                    !existing.optString("audio_sha256").matches("[0-9a-f]{64}")
                            || !existing.optString("audio_sha256").equals(
                                    row.optString("audio_sha256")))) {
                rows.put(event, new JSONObject(existing.toString())
                        .put("local_audio", false)
                        .put("local_audio_conflict", true));
                continue;
            }
            JSONObject base = newer ? row : existing;
            JSONObject merged = new JSONObject(base.toString());
            merged.put("local_audio", true)
                    .put("audio_available", true)
                    .put("selection_offline", newer);
            rows.put(event, merged);
        }
        ArrayList<JSONObject> values = new ArrayList<>(rows.values());
        // Newest first by plain string comparison of started_at, which follows time order only
        // when every value has the same fixed-width format.
        values.sort((first, second) -> second.optString("started_at")
                .compareTo(first.optString("started_at")));
        JSONArray result = new JSONArray();
        for (JSONObject value : values) result.put(value);
        return result;
    }

    /**
     * Thrown by Network.review on a conflict; flush then reads the server's current review.
     */
    static final class Conflict extends IOException {
        Conflict() { super("review_conflict"); }
    }

    /**
     * Its code is recorded as the journal's review pause and stops the current flush.
     */
    static final class Blocked extends IOException {
        final String code;
        Blocked(String code) { super(code); this.code = code; }
    }

    interface Network {
        JSONObject review(String event, String status, long revision, boolean force)
                throws Exception;
        /**
         * By default a conflicted row cannot be read back, so it stays dirty.
         */
        default JSONObject read(String event) throws Exception {
            throw new IOException("review_conflict_unavailable");
        }
    }

    static int flush(JSONArray rows, ReviewJournal journal, Network network)
            throws Exception {
        return flush(rows, journal, network, ServerSelection.Mode.LEGACY);
    }

    /**
     * Returns how many manual reviews are still pending afterwards. While a review pause is
     * recorded, nothing is sent. In non-LEGACY modes automatic entries are never sent, and force
     * is true only for non-automatic entries.
     */
    static int flush(JSONArray rows, ReviewJournal journal, Network network,
            ServerSelection.Mode mode) throws Exception {
        if (!journal.reviewPause().isEmpty()) return pendingCount(rows, journal, mode);
        for (int index = 0; index < rows.length(); index++) {
            JSONObject item = rows.getJSONObject(index);
            String event = item.getString("event_id");
            ReviewJournal.Row pending = journal.get(event);
            if (pending == null || !pending.dirty
                    || mode != ServerSelection.Mode.LEGACY
                            && ReviewJournal.automatic(pending)) continue;
            try {
                JSONObject receipt = network.review(event, pending.status,
                        pending.remoteRevision,
                        !ReviewJournal.automatic(pending));
                // The receipt must echo the event and status and carry a higher revision. For
                // example, if revision 4 was sent, a receipt with 4 is rejected and one with 5 is
                // accepted; a rejected receipt leaves the row dirty.
                if (!event.equals(receipt.optString("event_id"))
                        || !pending.status.equals(receipt.optString("status"))
                        || receipt.optLong("revision") <= pending.remoteRevision) {
                    throw new IOException("review_receipt");
                }
                journal.synced(event, pending.status,
                        receipt.getLong("revision"));
                item.put("review_status", pending.status)
                    .put("review_revision", receipt.getLong("revision"))
                    .put("selection", JSONObject.NULL);
            } catch (Blocked blocked) {
                // Once a pause is recorded, later rows are not tried and every later flush returns
                // at once.
                journal.reviewPause(blocked.code);
                break;
            } catch (Conflict ignored) {
                try {
                    JSONObject receipt = network.read(event);
                    if (!event.equals(receipt.optString("event_id"))) {
                        throw new IOException("review_conflict_receipt");
                    }
                    // On a conflict the server's status and revision replace the local review.
                    journal.conflict(event, receipt.getString("status"),
                            receipt.getLong("revision"));
                    item.put("review_status", receipt.getString("status"))
                        .put("review_revision", receipt.getLong("revision"))
                        .put("selection", JSONObject.NULL);
                } catch (InterruptedException stopped) {
                    // Interrupts are rethrown so a cancelled worker stops instead of treating them
                    // as an offline failure.
                    throw stopped;
                } catch (Exception ignoredWhileOffline) {
                    // The row stays dirty in the journal.
                }
                continue;
            } catch (InterruptedException stopped) {
                throw stopped;
            } catch (Exception ignoredWhileOffline) {
                continue;  // The row stays dirty in the journal.
            }
        }
        return pendingCount(rows, journal, mode);
    }

    /**
     * Counts dirty entries by the same rule flush uses to decide what to send, so the count
     * matches what flush would still try.
     */
    static int pendingCount(JSONArray rows, ReviewJournal journal,
            ServerSelection.Mode mode) {
        int total = 0;
        for (int index = 0; index < rows.length(); index++) {
            ReviewJournal.Row row = journal.get(rows.optJSONObject(index)
                    .optString("event_id"));
            if (row != null && row.dirty
                    && (mode == ServerSelection.Mode.LEGACY
                            || !ReviewJournal.automatic(row))) total++;
        }
        return total;
    }

    /**
     * Counts rows that project flagged for a retry because no server decision was available.
     */
    static int retryCount(JSONArray rows) {
        int total = 0;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && row.optBoolean("selection_retry")) total++;
        }
        return total;
    }

    /**
     * Tab 1 shows pending, 2 trash, 3 kept-and-selected, and any other tab shows selected. A row
     * with no selection_state counts as pending.
     */
    static boolean visible(JSONObject row, int tab) {
        String state = row.optString("selection_state", "pending");
        if (tab == 2) return state.equals("trash");
        if (tab == 1) return state.equals("pending");
        if (tab == 3) return row.optString("effective_review_status").equals("kept")
                && state.equals("selected");
        return state.equals("selected");
    }
}
