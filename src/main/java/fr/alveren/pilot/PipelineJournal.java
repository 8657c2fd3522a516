/*
 * Keeps a per-device journal of sound extracts in the app preferences as a JSON array under
 * "pipeline_journal", and turns it into counts and French status text for display. event records
 * each pipeline phase against a device serial and extract id and moves that entry to the front.
 * remove drops entries and remembers their keys in "pipeline_hidden" so later events for them are
 * ignored. selectionApplied rewrites decisions after the chosen sound groups change. Every write
 * goes through a single synchronous commit that throws IOException("local_journal_write") on
 * failure, and most writes then broadcast LOCAL_PHONE_UPDATE inside the app package.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PipelineJournal {
    /**
     * Maximum number of entries across all devices; only event enforces it, by truncating when it
     * rewrites the array.
     */
    static final int LIMIT = 20;

    /**
     * Filled only by summarize; kept counts entries stored or completed with a selected or review
     * decision, and review and boxKept are subsets of kept.
     */
    static final class Summary {
        int received, kept, review, boxKept, outside, uncertain, deleted, pending; long lastReceived;
        /**
         * French plural rule: "conservé" takes an "s" only above one, so zero and one stay
         * singular.
         */
        String counts() { if (received == 0) return "Aucun extrait reçu pour le moment"; return received + (received == 1 ? " extrait reçu" : " extraits reçus") + " · " + kept + " conservé" + (kept > 1 ? "s" : ""); }
        String explanation() {
            if (received == 0) return "Les extraits reçus seront analysés ici. Seuls les sons que vous avez choisis seront conservés.";
            List<String> parts = new ArrayList<>();
            if (review > 0) parts.add(review + " à vérifier : écoutez ces extraits pour identifier le son.");
            if (outside > 0) parts.add(outside + " écarté" + (outside > 1 ? "s" : "") + " : aucun son choisi reconnu.");
            if (uncertain > 0) parts.add(uncertain + " écarté" + (uncertain > 1 ? "s" : "") + " : reconnaissance incertaine.");
            if (deleted > 0) parts.add(deleted + " déjà supprimé" + (deleted > 1 ? "s" : "") + " : aucune nouvelle copie.");
            if (pending > 0) parts.add(pending + " résultat" + (pending > 1 ? "s" : "") + " en attente.");
            // All kept on box SD gives the SD-only text; some gives both places; none gives Mes
            // sons only. For example, kept 3 and boxKept 1 picks the second text.
            if (kept > 0) parts.add(boxKept == kept ? "Retrouvez les sons encore disponibles dans la bibliothèque SD de la box." : boxKept > 0 ? "Retrouvez les sons encore disponibles dans Mes sons et la bibliothèque SD de la box." : "Retrouvez les sons encore disponibles dans Mes sons.");
            else if (pending == 0) parts.add("Il n’y a donc aucun nouveau son à écouter.");
            return String.join(" ", parts);
        }
    }

    /**
     * Skips entries of other devices and entries with no positive "received" stamp, so received
     * counts only extracts that reached the phone. Anything neither kept nor completed with one of
     * the three known reasons falls into pending.
     */
    static Summary summarize(JSONArray journal, String serial) {
        Summary summary = new Summary();
        for (int i = 0; i < journal.length(); i++) {
            JSONObject item = journal.optJSONObject(i);
            if (item == null || !serial.equals(item.optString("device")) || item.optLong("received") <= 0L) continue;
            summary.received++;
            summary.lastReceived = Math.max(summary.lastReceived, item.optLong("received"));
            // A selected entry with neither stored nor completed set fails this test and, with
            // completed at 0, ends in pending. A review entry stored at 1000 counts as kept and as
            // review.
            if ((item.optLong("stored") > 0L || item.optLong("completed") > 0L) && (item.optString("decision").equals("selected") || item.optString("decision").equals("review"))) {
                summary.kept++;
                if (item.optString("decision").equals("review")) summary.review++;
                if (item.optString("destination").equals(StorageDestinations.BOX_SD)) summary.boxKept++;
            } else if (item.optLong("completed") > 0L && item.optString("reason").equals("outside_profile")) summary.outside++;
            else if (item.optLong("completed") > 0L && item.optString("reason").equals("uncertain")) summary.uncertain++;
            else if (item.optLong("completed") > 0L && item.optString("reason").equals("previously_deleted")) summary.deleted++;
            else summary.pending++;
        }
        return summary;
    }

    /**
     * Turns every review entry of this device, and every selected entry whose group is not in
     * enabled, into a trashed outside_profile entry. It neither truncates nor broadcasts.
     */
    static synchronized void selectionApplied(Context context, String serial, Set<String> enabled) throws Exception {
        JSONArray old = read(context); boolean changed = false;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            // && binds tighter than ||, so review entries are rewritten whatever their group, and
            // only selected entries are checked against enabled.
            if (item == null || !serial.equals(item.optString("device")) || !(item.optString("decision").equals("review") || item.optString("decision").equals("selected") && !enabled.contains(item.optString("group")))) continue;
            // Setting stored to 0 stops summarize from counting the entry as kept. It then counts
            // as outside if completed is set, or as pending otherwise.
            item.put("decision", "trash").put("reason", "outside_profile").put("stored", 0);
            changed = true;
        }
        // Nothing is written when no entry matched.
        if (changed && !LocalPhoneConfig.preferences(context).edit().putString("pipeline_journal", old.toString()).commit()) throw new IOException("local_journal_write");
    }

    /**
     * A missing or unparsable journal reads as an empty array, so callers never see a parse error.
     */
    static synchronized JSONArray read(Context context) {
        try { return new JSONArray(LocalPhoneConfig.preferences(context).getString("pipeline_journal", "[]")); }
        catch (Exception invalid) { return new JSONArray(); }
    }

    /**
     * Deletes this device's entry with the given id, or all of its entries when id is null, and
     * records each deleted "serial:id" key as hidden.
     */
    static synchronized void remove(Context context, String serial, String id) throws Exception {
        JSONArray old = read(context), next = new JSONArray(); JSONArray hiddenOld; try { hiddenOld = new JSONArray(LocalPhoneConfig.preferences(context).getString("pipeline_hidden", "[]")); } catch (Exception invalid) { hiddenOld = new JSONArray(); }
        LinkedHashSet<String> hidden = new LinkedHashSet<>();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i); if (item == null) continue;
            // With id null the id test is skipped, so every entry of this serial goes to hidden.
            if (!serial.equals(item.optString("device")) || id != null && !id.equals(item.optString("id"))) next.put(item); else hidden.add(serial + ":" + item.optString("id"));
        }
        // New keys come first and older keys are appended until the set holds 100. New keys are
        // never dropped, and duplicates collapse in the LinkedHashSet.
        for (int i = 0; i < hiddenOld.length() && hidden.size() < 100; i++) hidden.add(hiddenOld.optString(i));
        // Journal and hidden list are written in one commit, so they change together or not at
        // all.
        if (!LocalPhoneConfig.preferences(context).edit().putString("pipeline_journal", next.toString()).putString("pipeline_hidden", new JSONArray(hidden).toString()).commit()) throw new IOException("local_journal_write");
        context.sendBroadcast(new Intent("fr.alveren.pilot.LOCAL_PHONE_UPDATE").setPackage(context.getPackageName()));
    }

    /**
     * Returns false when the hidden list cannot be parsed, so an unreadable list hides nothing.
     */
    private static boolean hidden(Context context, String serial, String id) {
        try { JSONArray hidden = new JSONArray(LocalPhoneConfig.preferences(context).getString("pipeline_hidden", "[]")); for (int i = 0; i < hidden.length(); i++) if ((serial + ":" + id).equals(hidden.optString(i))) return true; } catch (Exception ignored) {}
        return false;
    }

    /**
     * phase names the timestamp field to set, such as "received", "analysed", "stored" or
     * "completed". decision may be null to keep the earlier decision fields.
     */
    static synchronized void event(Context context, String serial, ManualArchive.Entry source, String phase, SoundSelection.Decision decision, String destination) throws Exception {
        if (hidden(context, serial, source.id)) {
            // A hidden extract is not journaled again, but a stored phase still bumps
            // archive_revision and broadcasts.
            if (phase.equals("stored")) { SharedPreferences preferences = LocalPhoneConfig.preferences(context); if (!preferences.edit().putLong("archive_revision", preferences.getLong("archive_revision", 0) + 1).commit()) throw new IOException("local_journal_write"); context.sendBroadcast(new Intent("fr.alveren.pilot.LOCAL_PHONE_UPDATE").setPackage(context.getPackageName())); }
            return;
        }
        JSONArray old = read(context), next = new JSONArray(); JSONObject current = null;
        for (int i = 0; i < old.length(); i++) { JSONObject item = old.optJSONObject(i); if (item != null && serial.equals(item.optString("device")) && source.id.equals(item.optString("id"))) current = item; }
        // captured is scaled by 1000 into captured_at, which is set only when the entry is first
        // created.
        if (current == null) current = new JSONObject().put("device", serial).put("id", source.id).put("captured_at", source.captured * 1000L);
        long now = System.currentTimeMillis();
        current.put(phase, now).put("updated_at", now).put("destination", destination);
        if (decision != null) current.put("decision", decision.state).put("reason", decision.reason).put("group", decision.group);
        next.put(current);
        // The updated entry is first, followed by the other entries in their old order until
        // LIMIT. With 20 entries and a new id, the new one plus the first 19 old ones are kept and
        // the last is dropped.
        for (int i = 0; i < old.length() && next.length() < LIMIT; i++) { JSONObject item = old.optJSONObject(i); if (item != null && (!serial.equals(item.optString("device")) || !source.id.equals(item.optString("id")))) next.put(item); }
        SharedPreferences preferences = LocalPhoneConfig.preferences(context);
        SharedPreferences.Editor edit = preferences.edit().putString("pipeline_journal", next.toString());
        // The revision bump shares the journal's commit, so both are saved together.
        if (phase.equals("stored")) edit.putLong("archive_revision", preferences.getLong("archive_revision", 0) + 1);
        if (!edit.commit()) throw new IOException("local_journal_write");
        context.sendBroadcast(new Intent("fr.alveren.pilot.LOCAL_PHONE_UPDATE").setPackage(context.getPackageName()));
    }

    static String description(JSONObject item) {
        // Before completion the most advanced stamp wins: stored, then analysed, then received,
        // else the transfer is still running.
        if (item.optLong("completed") <= 0) return item.optLong("stored") > 0 ? "Son conservé · confirmation du transfert en attente" : item.optLong("analysed") > 0 ? "Analyse terminée · conservation en attente" : item.optLong("received") > 0 ? "Extrait reçu · analyse en attente" : "Transfert en cours";
        if (item.optString("decision").equals("review")) return "À vérifier · extrait conservé sur le téléphone";
        if (item.optString("decision").equals("selected")) return "Son conservé · " + (item.optString("destination").equals(StorageDestinations.BOX_SD) ? "SD de la box" : item.optString("destination").equals(StorageDestinations.SD) ? "SD du téléphone" : "téléphone");
        if (item.optString("reason").equals("previously_deleted")) return "Déjà supprimé sur la box · aucune nouvelle copie";
        if (item.optString("reason").equals("uncertain")) return "Non conservé · reconnaissance incertaine";
        // Every other completed entry, including reason outside_profile or no reason, falls to
        // this text.
        return "Non conservé · aucun son choisi reconnu";
    }
}
