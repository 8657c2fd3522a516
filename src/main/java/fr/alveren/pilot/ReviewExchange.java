/*
 * Pushes locally changed review rows to the cloud one at a time. next picks a dirty row, exchange
 * sends it and checks the receipt, and apply writes the outcome back into the journal. A pause
 * code from the server stops all further picks until the journal's pause is cleared. Because the
 * journal can change between these steps, apply compares the current row with the copy that was
 * sent before it trusts the reply.
 */
package fr.alveren.pilot;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReviewExchange {
    static final class Request {
        final String id; final ReviewJournal.Row row;
        Request(String id, ReviewJournal.Row row) { this.id = id; this.row = row; }
    }

    static final class Reply {
        final JSONObject receipt; final boolean conflict; final String pause;
        Reply(JSONObject receipt, boolean conflict, String pause) {
            this.receipt = receipt; this.conflict = conflict; this.pause = pause;
        }
    }

    static Request next(JSONArray common, ReviewJournal journal,
                        ServerSelection.Mode mode) throws Exception {
        // Any stored pause blocks every submission, not just the row that caused it.
        if (!journal.reviewPause().isEmpty()) return null;
        for (int index = 0; index < common.length(); index++) {
            String id = common.getJSONObject(index).getString("event_id");
            ReviewJournal.Row row = journal.get(id);
            // Rows are scanned in the order of the common list; LEGACY mode sends every dirty row,
            // while other modes skip rows that ReviewJournal.automatic marks.
            if (row != null && row.dirty && (mode == ServerSelection.Mode.LEGACY ||
                    !ReviewJournal.automatic(row))) return new Request(id, row);
        } return null;
    }

    static Reply exchange(Request work, CloudReviews.Network client) throws Exception {
        JSONObject receipt;
        try {
            receipt = client.review(work.id, work.row.status,
                    work.row.remoteRevision, !ReviewJournal.automatic(work.row));
            // The receipt must echo the id and the status and carry a higher revision; for
            // example, if revision 4 was sent, a receipt with 4 is rejected and one with 5 is
            // accepted.
            if (!work.id.equals(receipt.optString("event_id")) ||
                    !work.row.status.equals(receipt.optString("status")) ||
                    receipt.optLong("revision") <= work.row.remoteRevision) throw new IOException("review_receipt");
        } catch (CloudReviews.Blocked blocked) { return new Reply(null, false, blocked.code); }
        catch (CloudReviews.Conflict ignored) {
            // On a conflict the server's current copy is read instead, and it must be newer than
            // the revision the local row was based on.
            receipt = client.read(work.id);
            if (!work.id.equals(receipt.optString("event_id")) ||
                    receipt.optLong("revision") <= work.row.remoteRevision) throw new IOException("review_conflict_receipt");
            return new Reply(receipt, true, "");
        }
        return new Reply(receipt, false, "");
    }

    static void apply(Request work, Reply reply, ReviewJournal journal) throws Exception {
        if (!reply.pause.isEmpty()) { journal.reviewPause(reply.pause); return; }
        ReviewJournal.Row current = journal.get(work.id); if (current == null) return;
        // sameSubmission is true only if the row was not edited after it was picked. accepted
        // receives it as a flag, and a conflict overwrites the local row only in that case, so a
        // newer local edit survives.
        boolean sameSubmission = current.status.equals(work.row.status) &&
                current.reason.equals(work.row.reason) &&
                current.profile.equals(work.row.profile) &&
                current.remoteRevision == work.row.remoteRevision &&
                current.dirty == work.row.dirty;
        if (!reply.conflict) {
            journal.accepted(work.id, work.row, reply.receipt.getLong("revision"), sameSubmission);
            return;
        }
        if (sameSubmission) journal.conflict(work.id, reply.receipt.getString("status"),
                reply.receipt.getLong("revision"));
    }
}
