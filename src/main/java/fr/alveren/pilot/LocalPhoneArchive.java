/*
 * Keeps recorded clips for one box in a PhoneArchive directory and chains further archives as
 * libraries. Lookups, deletion checks, listings and deletions fan out through that chain, while
 * new clips are always written to this instance's own store. Every store access runs under one
 * lock shared by all instances, so a whole chain is read and changed as a unit. Storing a clip
 * checks the live selection and the decision, verifies the clip's size and hash, and builds a
 * fixed-size padded JSON result. It then prepares a temporary file, syncs the audio to it and
 * commits it.
 */
package fr.alveren.pilot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

final class LocalPhoneArchive {
    /**
     * Static, so every instance in a chain takes the same monitor. Because Java monitors are
     * reentrant, nested calls into libraries do not deadlock; the calls that walk the chain take
     * no instance monitor, so none is awaited while this one is held.
     */
    private static final Object STORE_GUARD = new Object();
    private final PhoneArchive store;
    private final String owner;
    private final List<LocalPhoneArchive> libraries = new ArrayList<>();
    /**
     * When null, keep skips the live-selection check.
     */
    private Supplier<Set<String>> currentSelection;
    private boolean playbackCache;
    /**
     * When true, new clips are refused with storage_sd_unavailable. Clips that are already known
     * still return normally, because keep checks known first.
     */
    private boolean destinationUnavailable;

    LocalPhoneArchive(File folder, String box, PhoneArchive.DirectorySync sync,
                      int maxCopies, long maxBytes) throws Exception {
        // The whole string must be "box_" followed by exactly 32 lowercase hex characters.
        if (box == null || !box.matches("box_[0-9a-f]{32}")) {
            throw new IOException("local_device_identity");
        }
        owner = "local_phone:" + box;
        synchronized (STORE_GUARD) {
            store = new PhoneArchive(folder, sync, maxCopies, maxBytes);
        }
    }

    LocalPhoneArchive currentSelection(Supplier<Set<String>> selection) {
        currentSelection = selection;
        return this;
    }

    // The smaller quota holds 500 copies within 192 MiB; the normal one 1000 within 1 GiB.
    LocalPhoneArchive(File folder, String box, PhoneArchive.DirectorySync sync,
                      boolean automaticOnly) throws Exception {
        this(folder, box, sync, automaticOnly ? 500 : PhoneArchive.MAX_EVENTS,
                automaticOnly ? 192L * 1024L * 1024L : PhoneArchive.MAX_BYTES);
    }

    LocalPhoneArchive(File folder, String box, PhoneArchive.DirectorySync sync) throws Exception {
        this(folder, box, sync, false);
    }

    /**
     * Allows keep to evict one old copy and retry once when the store reports archive_full.
     */
    LocalPhoneArchive playbackCache() {
        playbackCache = true;
        return this;
    }

    /**
     * Libraries are searched in the order they were added. A null library is ignored, so callers
     * can pass an optional archive directly.
     */
    LocalPhoneArchive additional(LocalPhoneArchive library) {
        if (library != null) libraries.add(library);
        return this;
    }

    LocalPhoneArchive unavailable(boolean unavailable) {
        destinationUnavailable = unavailable;
        return this;
    }

    /**
     * Deletion is checked first, so an event deleted anywhere in the chain is reported as deleted
     * even if a copy survives in some library.
     */
    PhoneArchive.Record record(String event) throws Exception {
        synchronized (STORE_GUARD) {
            if (deleted(event)) throw new IOException("local_record_deleted");
            PhoneArchive.Record record = find(event);
            if (record == null) throw new IOException("local_record_missing");
            return record;
        }
    }

    /**
     * Checks the own store first, then each library depth-first in the order added, and returns
     * the first hit. It takes no lock itself, because its callers already hold STORE_GUARD.
     */
    private PhoneArchive.Record find(String event) throws Exception {
        if (store.contains(owner, event)) return store.read(owner, event);
        for (LocalPhoneArchive library : libraries) {
            PhoneArchive.Record record = library.find(event);
            if (record != null) return record;
        }
        return null;
    }

    /**
     * Scans the UTF-8 result for the exact compact key/value text that keep writes and returns the
     * first SoundGroups.IDS entry found. The trailing space padding does not affect the search.
     */
    String selectedGroup(ManualArchive.Entry source) throws Exception {
        PhoneArchive.Record record = record(source.id);
        String result = new String(record.result, StandardCharsets.UTF_8);
        for (String group : SoundGroups.IDS) {
            if (result.contains("\"selected_group\":\"" + group + "\"")) return group;
        }
        throw new IOException("local_saved_group");
    }

    boolean forReview(ManualArchive.Entry source) throws Exception {
        String result = new String(record(source.id).result, StandardCharsets.UTF_8);
        return result.contains("\"selection_state\":\"review\"");
    }

    /**
     * Accepts only trash decisions with reason outside_profile or uncertain. It rewrites them as
     * review in group "other", marked ambiguous, and keeps the reason so that keep's review branch
     * accepts them.
     */
    synchronized void keepReview(ManualArchive.Entry source, byte[] audio,
                                 SoundSelection.Decision decision, Set<String> selection,
                                 List<SoundSelection.Prediction> scores) throws Exception {
        if (!decision.state.equals("trash")
                || (!decision.reason.equals("outside_profile")
                && !decision.reason.equals("uncertain"))) {
            throw new IOException("local_review_decision");
        }
        keep(source, audio, new SoundSelection.Decision(
                        "review", "other", decision.reason, true), selection,
                false, scores);
    }

    boolean removed(ManualArchive.Entry entry) throws Exception {
        synchronized (STORE_GUARD) { return deleted(entry.id); }
    }

    /**
     * Recurses through the libraries, so a deletion recorded in any of them counts.
     */
    private boolean deleted(String event) throws Exception {
        if (store.deleted(owner, event)) return true;
        for (LocalPhoneArchive library : libraries) {
            if (library.deleted(event)) return true;
        }
        return false;
    }

    void checkpoint(PhoneArchive.Checkpoint progress) {
        store.checkpoint(progress);
    }

    /**
     * Returns true for a deleted event or one any library knows. It throws when its own stored
     * copy differs in manifest or audio hash, but only if no library already reported the event.
     */
    boolean known(ManualArchive.Entry source) throws Exception {
        synchronized (STORE_GUARD) {
            if (store.deleted(owner, source.id)) return true;
            for (LocalPhoneArchive library : libraries) {
                if (library.known(source)) return true;
            }
            if (!store.contains(owner, source.id)) return false;
            PhoneArchive.Record record = store.read(owner, source.id);
            if (Arrays.equals(record.metadata, source.manifest)
                    && record.receipt.audioSha.equals(source.sha)) {
                return true;
            }
            throw new IOException("local_event_conflict");
        }
    }

    /**
     * The overloads without scores pass an empty list, which yields "group_scores":[].
     */
    synchronized void keep(ManualArchive.Entry source, byte[] audio,
                           SoundSelection.Decision decision, Set<String> selection)
            throws Exception {
        keep(source, audio, decision, selection, false,
                Collections.emptyList());
    }

    synchronized void keepImported(ManualArchive.Entry source, byte[] audio,
                                   SoundSelection.Decision decision, Set<String> selection)
            throws Exception {
        keep(source, audio, decision, selection, true,
                Collections.emptyList());
    }

    synchronized void keep(ManualArchive.Entry source, byte[] audio,
                           SoundSelection.Decision decision, Set<String> selection,
                           List<SoundSelection.Prediction> scores) throws Exception {
        keep(source, audio, decision, selection, false, scores);
    }

    synchronized void keepImported(ManualArchive.Entry source, byte[] audio,
                                   SoundSelection.Decision decision, Set<String> selection,
                                   List<SoundSelection.Prediction> scores) throws Exception {
        keep(source, audio, decision, selection, true, scores);
    }

    private void keep(ManualArchive.Entry source, byte[] audio,
                      SoundSelection.Decision decision, Set<String> selection,
                      boolean importedAudio, List<SoundSelection.Prediction> predictions)
            throws Exception {
        synchronized (STORE_GUARD) {
        // get() is called twice, so both calls must return the passed selection, and it must
        // contain the decision's group.
        Supplier<Set<String>> liveSelection = currentSelection;
        if (liveSelection != null && (!selection.equals(liveSelection.get())
                || !liveSelection.get().contains(decision.group))) {
            throw new IOException("local_selection_changed");
        }
        boolean review = decision.state.equals("review")
                && decision.group.equals("other")
                && (decision.reason.equals("outside_profile")
                || decision.reason.equals("uncertain"));
        // Non-review decisions must be "selected" with a group inside the selection. The selection
        // itself must be valid on both paths.
        if ((!review && (!decision.state.equals("selected")
                || !selection.contains(decision.group))) || !SoundGroups.valid(selection)) {
            throw new IOException("local_not_selected");
        }
        // Runs before the availability and integrity checks, so re-storing an identical clip
        // succeeds even when the destination is unavailable.
        if (known(source)) return;
        if (destinationUnavailable) throw new IOException("storage_sd_unavailable");
        if (audio.length != source.bytes
                || !PhoneArchive.sha(audio).equals(source.sha)) {
            throw new IOException("local_clip_integrity");
        }
        // The field order and compact layout are fixed, because selectedGroup and forReview search
        // for these exact substrings.
        String payload = "{\"origin\":\"" + (importedAudio ? "android_file" : "box")
                + "\",\"schema_version\":1,\"processing\":\"local_phone\",\"model_sha256\":\""
                + LocalAudioModel.MODEL_SHA
                + "\",\"selection_signature\":\"" + SoundSelection.signature(selection)
                + "\",\"selection_state\":\"" + (review ? "review" : "selected")
                + "\",\"selected_group\":\"" + decision.group
                + "\",\"ambiguous\":" + decision.ambiguous
                + ",\"group_scores\":" + groupScores(predictions) + "}";
        // For example, a 300-byte selected payload is padded with 212 spaces to 512 bytes, and a
        // 600-byte one is rejected unless it is a review.
        int resultBytes = review ? 1024 : 512;
        byte[] utf8 = payload.getBytes(StandardCharsets.UTF_8);
        if (utf8.length > resultBytes) throw new IOException("local_result_size");
        byte[] result = new byte[resultBytes];
        // The spaces are JSON whitespace, so the padded result stays parseable at a constant size.
        Arrays.fill(result, (byte) ' ');
        System.arraycopy(utf8, 0, result, 0, utf8.length);
        File temporary;
        try {
            temporary = store.prepare(owner, source.id, source.bytes, resultBytes);
        } catch (IOException failure) {
            // Only a playback cache retries, and only once after a successful eviction. Any other
            // failure, or a failed second prepare, is rethrown.
            if (!playbackCache || !"archive_full".equals(failure.getMessage())
                    || !store.evictOldestCopy(owner, source.id)) throw failure;
            temporary = store.prepare(owner, source.id, source.bytes, resultBytes);
        }
        // Requires the clip size plus 128 KiB free. For example, a 2,000,000-byte clip needs
        // 2,131,072 usable bytes.
        if (temporary.getParentFile().getUsableSpace() < source.bytes + 128L * 1024L)
            throw new IOException("local_phone_full");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(audio);
            // The audio is forced to disk before commit records it.
            output.getFD().sync();
        }
        store.commit(owner, source.id, source.manifest, temporary, result, source.sha,
                source.bytes, PhoneArchive.sha(result));
        // Re-reads through known to confirm that the commit is visible and matches the manifest
        // and hash.
        if (!known(source)) throw new IOException("local_commit_missing");
        }
    }

    /**
     * Skips null, unlabeled, non-finite and out-of-range scores, and keeps the maximum score per
     * group. It returns the top three groups in descending order. For example, two labels of one
     * group at 0.9 and 0.7 and one of another group at 0.4 yield that first group at 0.900000,
     * then the other at 0.400000. Locale.ROOT keeps the decimal point a '.'.
     */
    private static String groupScores(List<SoundSelection.Prediction> predictions) {
        Map<String, Double> best = new HashMap<>();
        for (SoundSelection.Prediction prediction : predictions) {
            if (prediction == null || prediction.label == null
                    || !Double.isFinite(prediction.score)
                    || prediction.score < 0 || prediction.score > 1) continue;
            best.merge(SoundGroups.group(prediction.label),
                    prediction.score, Math::max);
        }
        List<String> ordered = new ArrayList<>(best.keySet());
        ordered.sort((first, second) ->
                Double.compare(best.get(second), best.get(first)));
        StringBuilder result = new StringBuilder("[");
        for (int index = 0; index < Math.min(3, ordered.size()); index++) {
            if (index > 0) result.append(',');
            String group = ordered.get(index);
            result.append("{\"group\":\"").append(group)
                    .append("\",\"score\":")
                    .append(String.format(Locale.ROOT,
                            "%.6f", best.get(group))).append('}');
        }
        return result.append(']').toString();
    }

    /**
     * Own records come first, then the libraries in order. putIfAbsent keeps the earliest copy of
     * each event, and events deleted anywhere are dropped.
     */
    List<PhoneArchive.Record> records() throws Exception {
        synchronized (STORE_GUARD) {
            Map<String, PhoneArchive.Record> result = new LinkedHashMap<>();
            for (PhoneArchive.Record record : store.records(owner)) {
                if (!deleted(record.receipt.event)) result.put(record.receipt.event, record);
            }
            for (LocalPhoneArchive library : libraries) {
                for (PhoneArchive.Record record : library.records()) {
                    if (!deleted(record.receipt.event)) result.putIfAbsent(record.receipt.event, record);
                }
            }
            return new ArrayList<>(result.values());
        }
    }

    /**
     * Deletes from the own store, then recursively from every library, so no copy remains listed
     * anywhere in the chain.
     */
    void delete(String event) throws Exception {
        synchronized (STORE_GUARD) {
            store.deleteConfirmed(owner, event);
            for (LocalPhoneArchive library : libraries) library.delete(event);
        }
    }
}
