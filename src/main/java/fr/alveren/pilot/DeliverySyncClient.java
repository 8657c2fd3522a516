/*
 * Pulls the server's full delivery list page by page, then stores each ready phone-mode event's
 * audio and result in the shared PhoneArchive and acknowledges it to the server, returning counts
 * and per-event error codes. Every archive operation locks the archive object itself, and because
 * Java monitors are reentrant, reconcile can call pruneLocal and deletePermanently while holding
 * that lock. When a strict selection is set, events whose result fails StrictSoundProfile are
 * deleted on the server and locally, both incoming ones and records already archived. The Network
 * interface holds the three remote calls, and authenticated binds them all to one token.
 */
package fr.alveren.pilot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeliverySyncClient {
    /**
     * Result of one reconcile: catalog is every event fetched, including skipped ones, saved
     * counts new archive commits, acknowledged counts new acknowledgements, and errors is a
     * read-only view.
     */
    static final class Outcome {
        final JSONArray catalog;
        final int saved, acknowledged;
        final List<String> errors;
        Outcome(JSONArray catalog, int saved, int acknowledged, List<String> errors) {
            this.catalog = catalog; this.saved = saved; this.acknowledged = acknowledged;
            this.errors = Collections.unmodifiableList(errors);
        }
    }
    interface Network {
        JSONObject json(String operation, String identifier, String method, JSONObject body) throws Exception;
        byte[] result(String eventIdentifier) throws Exception;
        void audio(File temporary, String eventIdentifier, long expectedBytes, String expectedSha) throws Exception;
    }
    private final PhoneArchive archive; private final Network network; private Supplier<Set<String>> strictSelection;
    DeliverySyncClient(PhoneArchive archive, Network network) { this.archive=archive; this.network=network; }
    /**
     * Copies the selection once into an insertion-ordered set, so later changes to the caller's
     * set do not change filtering; returns this for chaining.
     */
    DeliverySyncClient strict(Set<String> selection) { Set<String> stable = Collections.unmodifiableSet(new LinkedHashSet<>(selection)); strictSelection=() -> stable; return this; }
    /**
     * The supplier is called on every match check, so filtering follows whatever it returns at
     * that moment.
     */
    DeliverySyncClient strict(Supplier<Set<String>> selection) { strictSelection=selection; return this; }

    /**
     * Every call passes the same token to ApiClient; the PhoneArchive.MAX_RESULT given to the
     * result request equals the upper bound reconcile accepts for a result's size_bytes.
     */
    static Network authenticated(String token) { return new Network() {
        @Override public JSONObject json(String operation, String identifier, String method, JSONObject body) throws Exception { return ApiClient.json(operation, identifier, method, token, body); }
        @Override public byte[] result(String eventIdentifier) throws Exception { return ApiClient.request("sync_result", eventIdentifier, "GET", token, null, "", "", PhoneArchive.MAX_RESULT); }
        @Override public void audio(File temporary, String eventIdentifier, long expectedBytes, String expectedSha) throws Exception { ApiClient.downloadSyncAudio(temporary, eventIdentifier, token, expectedBytes, expectedSha); }
    };}

    /**
     * With no count given, every pending transfer may be attempted in one pass.
     */
    Outcome reconcile(String deviceIdentifier) throws Exception { return reconcile(deviceIdentifier, Integer.MAX_VALUE); }

    /**
     * Holding the archive lock for the whole pass keeps concurrent reconciles, deletes and prunes
     * from interleaving on the same archive.
     */
    Outcome reconcile(String owner, int maximumResultDownloads) throws Exception {
        synchronized (archive) { return reconcileLocked(owner, maximumResultDownloads); }
    }

    private Outcome reconcileLocked(String owner, int maximumResultDownloads) throws Exception {
        // cursors records every cursor requested, starting from the empty one, so a repeated
        // cursor ends the loop; identifiers rejects an event id seen on any earlier page.
        JSONArray events = new JSONArray(); Set<String> cursors = new HashSet<>(), identifiers = new HashSet<>(); String cursor = "";
        // Ends after at most 200 pages; if it ends with a non-empty cursor, whether by a repeat or
        // by the page cap, the check after the loop throws sync_cursor_cycle.
        while (cursors.add(cursor) && cursors.size() <= 200) {
            JSONObject page = network.json("delivery_sync", cursor, "GET", null);
            // Anything other than a schema 1 page in full reconcile mode aborts the pass before
            // the archive is touched.
            if (page.optInt("schema_version") != 1 || !"full".equals(page.optString("reconcile")))
                throw new IOException("sync_schema");
            JSONArray array = page.getJSONArray("events"); if (array.length() > 50) throw new IOException("sync_page_limit");
            for (int index = 0; index < array.length(); index++) {
                // A duplicate id, or more than 10,000 distinct ids across all pages, aborts the
                // whole pass.
                JSONObject event = array.getJSONObject(index); if (!identifiers.add(event.getString("id")) || identifiers.size() > 10_000) throw new IOException("sync_event_limit"); events.put(event);
            }
            // A null or absent next_cursor becomes empty, which ends paging.
            cursor = page.isNull("next_cursor") ? "" : page.optString("next_cursor", "");
            // The cursor is validated before being sent back as the next page identifier.
            if (!cursor.isEmpty() && !cursor.matches("[A-Za-z0-9_-]{1,512}")) throw new IOException("sync_cursor");
            if (cursor.isEmpty()) break; }
        if (!cursor.isEmpty()) throw new IOException("sync_cursor_cycle");
        // Pruning runs only after the full list is fetched, so a paging failure leaves the archive
        // unchanged.
        pruneLocal(owner); List<String> errors = new ArrayList<>(); int saved=0, acknowledged=0, resultDownloads=0;
        for (int index = 0; index < events.length(); index++) {
            JSONObject entry = events.getJSONObject(index), delivery = entry.getJSONObject("delivery"); String event = entry.getString("id"), phase = delivery.getString("phase"), mode = delivery.optString("storage_mode");
            // Only phone-stored events in ready or acknowledged phase are processed; others appear
            // only in the catalog.
            if (!"phone".equals(mode) || (!"ready".equals(phase) && !"acknowledged".equals(phase))) continue;
            try {
                // An event deleted locally is never downloaded again.
                if (archive.deleted(owner, event)) continue;
                // Already archived and acknowledged events are still verified, but do not count as a transfer.
                if (!archive.contains(owner, event) || !archive.acknowledged(owner, event)) {
                    // Post-increment: with a maximum of 2, counters 0 and 1 pass, the third
                    // transfer sees 2 and records more_transfers_pending; the loop continues, so
                    // already complete events are still verified.
                    if (resultDownloads++ >= maximumResultDownloads) { errors.add("more_transfers_pending"); continue; }
                }
                JSONObject audio = delivery.getJSONObject("audio"), result = delivery.getJSONObject("result"); String audioSha = audio.getString("sha256"), resultSha = result.getString("sha256");
                long audioBytes = audio.getLong("size_bytes"), resultBytes = result.getLong("size_bytes");
                // Digests must be 64 lowercase hex characters and the result size 1 to 262144
                // bytes; otherwise the event records sync_digest.
                if (!audioSha.matches("[0-9a-f]{64}") || !resultSha.matches("[0-9a-f]{64}") || resultBytes < 1 || resultBytes > PhoneArchive.MAX_RESULT) throw new IOException("sync_digest");
                byte[] bytes = null;
                // In strict mode the result is downloaded, verified and matched before any audio
                // transfer, so a non-matching event is deleted without fetching its audio.
                if (strictSelection != null) {
                    bytes = network.result(event);
                    if (bytes.length != resultBytes || !PhoneArchive.sha(bytes).equals(resultSha)) throw new IOException("sync_result_integrity");
                    if (!StrictSoundProfile.matches(new JSONObject(new String(bytes, StandardCharsets.UTF_8)), strictSelection.get())) { deletePermanently(owner, event); continue; }
                }
                PhoneArchive.Receipt receipt;
                if (archive.contains(owner, event)) receipt = archive.receipt(owner, event);
                else {
                    // prepare supplies a temporary file for the audio download; commit later
                    // stores the raw event entry as metadata together with that audio and the
                    // result.
                    File temporary = archive.prepare(owner, event, audioBytes, resultBytes); network.audio(temporary, event, audioBytes, audioSha);
                    if (strictSelection != null && !StrictSoundProfile.matches(new JSONObject(new String(bytes, StandardCharsets.UTF_8)), strictSelection.get())) { deletePermanently(owner, event); continue; }
                    // Without strict mode the result is fetched only after the audio, then checked
                    // against the announced length and SHA-256.
                    if (bytes == null) bytes = network.result(event); if (bytes.length != resultBytes || !PhoneArchive.sha(bytes).equals(resultSha)) throw new IOException("sync_result_integrity");
                    // Rejects a result that is not valid JSON before it is archived.
                    new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    receipt = archive.commit(owner, event, entry.toString().getBytes(StandardCharsets.UTF_8), temporary, bytes, audioSha, audioBytes, resultSha); saved++;
                }
                // The archived copy must match the digests announced by the server.
                if (!receipt.audioSha.equals(audioSha) || !receipt.resultSha.equals(resultSha) || receipt.audioBytes != audioBytes) throw new IOException("sync_archive_conflict"); receipt = archive.receipt(owner, event);
                if (!archive.acknowledged(owner, event)) {
                    JSONObject ack = network.json("delivery_ack", event, "POST", new JSONObject().put("schema_version",1).put("audio_sha256",receipt.audioSha).put("audio_bytes",receipt.audioBytes).put("result_sha256",receipt.resultSha));
                    // The reply must echo the event id, carry acknowledged_at and say deleted
                    // false; a missing deleted flag defaults to true and fails. Only then is the
                    // event marked acknowledged locally.
                    if (ack.optInt("schema_version")!=1 || !event.equals(ack.optString("event_id")) || ack.optBoolean("deleted", true) || ack.isNull("acknowledged_at")) throw new IOException("sync_ack_receipt");
                    archive.markAcknowledged(owner, event); acknowledged++;
                }
            } catch (ApiClient.Failure failure) {
                // A 401 aborts the whole reconcile; any other API failure records event:code and
                // stops the loop, leaving later events for the next pass.
                if (failure.status==401) throw failure; errors.add(event+":"+failure.code); break;
            } catch (InterruptedException e) { throw e; }
            catch (Exception e) { errors.add(event+":"+(e instanceof IOException ? e.getMessage() : "sync_failed")); if (e instanceof ApiClient.TransportFailure) break; }
        }
        return new Outcome(events, saved, acknowledged, errors);
    }

    /**
     * The local copy is removed only after the server confirms deleted true, a deleted_at and the
     * same event id.
     */
    void deletePermanently(String owner, String event) throws Exception {
        synchronized (archive) {
            JSONObject response = network.json("delete_event", event, "DELETE", new JSONObject().put("schema_version", 1).put("permanent", true));
            if (response.optInt("schema_version") != 1 || !event.equals(response.optString("event_id")) || !response.optBoolean("deleted") || response.isNull("deleted_at")) throw new IOException("delete_receipt");
            archive.deleteConfirmed(owner, event);
        }
    }

    /**
     * Without a strict selection nothing is removed; otherwise every archived record whose stored
     * result fails the current selection is deleted locally, with no server call.
     */
    void pruneLocal(String owner) throws Exception {
        synchronized (archive) {
            if (strictSelection == null) return;
            for (PhoneArchive.Record record : archive.records(owner)) if (!StrictSoundProfile.matches(new JSONObject(new String(record.result, StandardCharsets.UTF_8)), strictSelection.get())) archive.deleteConfirmed(owner, record.receipt.event);
        }
    }

    /**
     * Builds display entries from archived records only: each record's metadata gets its result
     * and a succeeded state, is wrapped as a one-event page and passed through NativeCore page, so
     * local events take the same shape as server pages.
     */
    JSONArray localEvents(String owner) throws Exception {
        pruneLocal(owner); JSONArray result = new JSONArray();
        for (PhoneArchive.Record record : archive.records(owner)) {
            JSONObject meta = new JSONObject(new String(record.metadata, StandardCharsets.UTF_8)), payload = new JSONObject(new String(record.result, StandardCharsets.UTF_8));
            meta.put("result", payload); meta.put("state", "succeeded"); meta.put("audio_available", true);
            JSONObject wrapper = new JSONObject().put("events", new JSONArray().put(meta)).put("next_cursor", JSONObject.NULL);
            JSONObject normalized = new JSONObject(NativeCore.call("page", wrapper.toString())).getJSONArray("events").getJSONObject(0);
            // These flags are set after normalization so the native page call cannot override
            // them.
            normalized.put("audio_available", true); normalized.put("local_audio", true); result.put(normalized);
        }
        return result;
    }
}
