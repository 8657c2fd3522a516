/*
 * Synchronises clips listed by a phone-side Source into a local archive. The run methods walk the
 * catalogue once and send each entry down one of four paths: delete an archived clip the selection
 * or review setting no longer wants, acknowledge a clip already held for review, download, verify
 * and classify a new clip, or retain an already archived clip again. Every path ends by
 * acknowledging the entry to the source. Source supplies the catalogue, bytes and callbacks,
 * Classifier turns bytes into predictions, LocalPhoneTrace receives diagnostics and Progress gets
 * running counts after each entry. prune deletes archive records outside the selection without
 * contacting any source.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/* Pulls the phone's clip catalogue, classifies new clips, archives the wanted ones and
   acknowledges every processed clip back to the source. */
final class LocalPhoneSync {
    /**
     * Returns {records deleted, sum of their audioBytes}; a record goes when it is marked for
     * review or its selected group is not in selection. For example, records of 100, 200 and 300
     * bytes with the last two outside the selection give {2, 500}.
     */
    static long[] prune(LocalPhoneArchive archive, Set<String> selection) throws Exception {
        if (!SoundGroups.valid(selection)) throw new IOException("local_selection");
        long deleted = 0, recovered = 0;
        for (PhoneArchive.Record record : archive.records()) {
            ManualArchive.Entry entry = new ManualArchive.Entry(record.metadata);
            // The record's metadata is wrapped as an Entry because the archive queries and delete
            // work on entries.
            if (archive.forReview(entry) || !selection.contains(archive.selectedGroup(entry))) {
                archive.delete(entry.id);
                deleted++;
                recovered += record.receipt.audioBytes;
            }
        }
        return new long[] {deleted, recovered};
    }

    interface Classifier { List<SoundSelection.Prediction> analyse(byte[] bytes) throws Exception; }

    interface Progress { void update(int kept, int deleted, int archived, int total); }

    /**
     * Runs in non-strict mode with a trace whose sink discards every line.
     */
    static int[] run(Source source, Classifier classifier, LocalPhoneArchive archive,
                     Set<String> selection, Progress progress) throws Exception {
        return run(source, classifier, archive, selection, progress,
                new LocalPhoneTrace(line -> { }));
    }

    static int[] run(Source source, Classifier classifier, LocalPhoneArchive archive,
                     Set<String> selection, Progress progress, LocalPhoneTrace trace) throws Exception {
        return run(source, classifier, archive, selection, progress, trace, false);
    }

    /**
     * Strict mode never diverts rejected clips to the source's review storage.
     */
    static int[] runStrict(Source source, Classifier classifier, LocalPhoneArchive archive,
                           Set<String> selection, Progress progress, LocalPhoneTrace trace) throws Exception {
        return run(source, classifier, archive, selection, progress, trace, true);
    }

    /**
     * Returns {kept, deleted, archived}. The selection is checked, then copied into an
     * unmodifiable set, so later changes to the caller's set cannot alter decisions during the
     * run.
     */
    private static int[] run(Source source, Classifier classifier, LocalPhoneArchive archive,
                             Set<String> selection, Progress progress, LocalPhoneTrace trace,
                             boolean strict) throws Exception {
        if (!SoundGroups.valid(selection)) throw new IOException("local_selection");
        Set<String> wanted = Collections.unmodifiableSet(new LinkedHashSet<>(selection));
        List<ManualArchive.Entry> catalogue = source.catalogue();
        /* Bound local work before putting the phone-supplied list into a hash set. */
        if (catalogue.size() > 1000) throw new IOException("local_catalogue_limit");
        HashSet<String> ids = new HashSet<>();
        int kept = 0, deleted = 0, archived = 0;
        for (ManualArchive.Entry entry : catalogue) {
            /* Cancellation leaves the current clip unacknowledged for the next run. */
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("local_cancelled");
            // A repeated id aborts the run at the second occurrence; entries handled before it
            // stay acknowledged.
            if (!ids.add(entry.id)) throw new IOException("local_catalogue_duplicate");
            // A known, not removed clip is deleted when it is held for review but the source no
            // longer wants review copies, or when it is not for review and its group is outside
            // the wanted set.
            if (archive.known(entry) && !archive.removed(entry)
                    && (archive.forReview(entry) && !source.reviewRejected()
                        || !archive.forReview(entry)
                            && !wanted.contains(archive.selectedGroup(entry)))) {
                archive.delete(entry.id);
                source.acknowledge(entry);
                SoundSelection.Decision deletion =
                        new SoundSelection.Decision("trash", "", "outside_profile", false);
                source.event("completed", entry, deletion);
                trace.clip("acknowledged", entry, null, deletion, wanted);
                deleted++;
            } else if (archive.known(entry) && !archive.removed(entry) && archive.forReview(entry)) {
                source.acknowledge(entry);
                source.event("completed", entry,
                        new SoundSelection.Decision("review", "other", "review_saved", true));
                archived++;
            } else if (!archive.known(entry)) {
                byte[] bytes = source.read(entry);
                trace.clip("received", entry, null, null, wanted);
                try {
                    // Length and SHA must both match the catalogue entry; on a mismatch nothing is
                    // stored or acknowledged, and the clip is retried on the next run.
                    if (bytes == null || bytes.length != entry.bytes
                            || !PhoneArchive.sha(bytes).equals(entry.sha))
                        throw new IOException("local_clip_integrity");
                    short[] decoded = LocalAudioModel.decode(bytes);
                    trace.audio(entry, decoded);
                    // The decoded PCM only feeds the trace and is zeroed straight after.
                    Arrays.fill(decoded, (short) 0);
                    source.event("received", entry, null);
                    trace.clip("classification_start", entry, null, null, wanted);
                    List<SoundSelection.Prediction> predictions = classifier.analyse(bytes);
                    SoundSelection.Decision decision =
                            SoundSelection.decide(true, predictions, wanted);
                    // Checked again after classification so a cancelled run neither stores nor
                    // acknowledges this clip.
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("local_cancelled");
                    trace.clip("classified", entry, predictions, decision, wanted);
                    source.event("analysed", entry, decision);
                    boolean retained = decision.state.equals("selected");
                    if (retained) {
                        if (!source.externalArchive()) {
                            archive.keep(entry, bytes, decision, wanted, predictions);
                            source.retain(entry);
                        } else {
                            // With an external archive the source decides; false means that side
                            // already deleted the clip, so the decision becomes trash with reason
                            // previously_deleted, which also keeps it out of review storage below.
                            retained = source.retainSelected(entry, decision.group);
                            if (!retained)
                                decision = new SoundSelection.Decision("trash", "", "previously_deleted", false);
                            if (retained) {
                                try {
                                    archive.keep(entry, bytes, decision, wanted, predictions);
                                } catch (IOException failure) {
                                    // Only a full local archive is tolerated here: the clip still
                                    // counts as retained because the external side accepted it.
                                    if (!"archive_full".equals(failure.getMessage())
                                            && !"local_phone_full".equals(failure.getMessage())) throw failure;
                                }
                            }
                        }
                        if (retained) {
                            source.event("stored", entry, decision);
                            trace.clip("persisted", entry, null, decision, wanted);
                            source.validated(entry, decision.group);
                        }
                    }
                    /* Outside strict mode, rejected clips are kept for review when the source asks for it. */
                    if (!strict && !retained && decision.state.equals("trash")
                            && !decision.reason.equals("previously_deleted")
                            && source.reviewRejected()) {
                        // Reached only in non-strict mode for an unretained trash decision whose
                        // reason is not previously_deleted. The default Source throws
                        // review_storage_unavailable here, so a source answering reviewRejected
                        // with true must override keepForReview.
                        source.keepForReview(entry, bytes, decision, wanted, predictions);
                        retained = true;
                        decision = new SoundSelection.Decision("review", "other", "review_saved", true);
                        source.event("stored", entry, decision);
                        trace.clip("review_saved", entry, null, decision, wanted);
                    }
                    // Acknowledgement comes after every store step, so any earlier failure leaves
                    // the clip for the next run.
                    source.acknowledge(entry);
                    trace.clip("acknowledged", entry, null, decision, wanted);
                    source.event("completed", entry, decision);
                    // Clips saved for review count as kept.
                    if (retained) kept++;
                    else deleted++;
                } finally {
                    // The downloaded bytes are wiped even when verification, decoding or
                    // classification throws.
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                }
            } else {
                // Reached for a known clip that is removed, or that is not for review and whose
                // group is still wanted.
                trace.clip("recovered", entry, null, null, wanted);
                /* An already archived clip is retained again before it is acknowledged. */
                boolean selected = false;
                // A removed clip is acknowledged without being retained or getting a completed
                // event, yet still counts as archived.
                if (!archive.removed(entry)) {
                    String group = archive.selectedGroup(entry);
                    if (source.externalArchive()) selected = source.retainSelected(entry, group);
                    else { source.retain(entry); selected = true; }
                    if (selected) source.validated(entry, group);
                }
                source.acknowledge(entry);
                if (!archive.removed(entry)) {
                    source.event("completed", entry, selected
                            ? new SoundSelection.Decision("selected", archive.selectedGroup(entry),
                                    "profile_match", false)
                            : new SoundSelection.Decision("trash", "", "previously_deleted", false));
                }
                archived++;
            }
            // Total is the catalogue size, so kept + deleted + archived reaches it after the last
            // entry.
            progress.update(kept, deleted, archived, catalogue.size());
        }
        return new int[] {kept, deleted, archived};
    }

    /**
     * Only catalogue, read and acknowledge must be implemented; the defaults describe a source
     * with no external archive, no events and no review storage.
     */
    interface Source {
        List<ManualArchive.Entry> catalogue() throws Exception;
        byte[] read(ManualArchive.Entry entry) throws Exception;
        default void retain(ManualArchive.Entry entry) throws Exception { }
        default boolean externalArchive() { return false; }
        default void event(String clipState, ManualArchive.Entry entry,
                           SoundSelection.Decision decision) throws Exception { }
        /**
         * By default retaining is delegated to retain and always reports success.
         */
        default boolean retainSelected(ManualArchive.Entry entry, String group) throws Exception {
            retain(entry);
            return true;
        }
        default void validated(ManualArchive.Entry entry, String group) throws Exception { }
        default boolean reviewRejected() { return false; }
        default void keepForReview(ManualArchive.Entry entry, byte[] bytes,
                                   SoundSelection.Decision decision, Set<String> selection,
                                   List<SoundSelection.Prediction> predictions) throws Exception {
            throw new IOException("review_storage_unavailable");
        }
        void acknowledge(ManualArchive.Entry entry) throws Exception;
    }
}
