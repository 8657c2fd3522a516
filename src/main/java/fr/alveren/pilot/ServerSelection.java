/*
 * Decides how far the app relies on server-side sound selection, and checks each selection record
 * before it is used. negotiate maps a health response to LEGACY when the capability block is
 * absent, MANAGED when every field matches this client's policy, and UNSUPPORTED otherwise. cached
 * reads a stored mode name back from the journal. read merges a result's server selection with the
 * copy kept in ReviewJournal, checks it with valid, and records accepted online copies back into
 * the journal.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONObject;

final class ServerSelection {
    enum Mode { LEGACY, MANAGED, UNSUPPORTED }

    /**
     * An unknown stored name or an IOException from the journal gives UNSUPPORTED. Other
     * exceptions still propagate.
     */
    static Mode cached(ReviewJournal journal) throws Exception {
        try { return Mode.valueOf(journal.selectionMode()); }
        catch (IllegalArgumentException | IOException unknown) { return Mode.UNSUPPORTED; }
    }

    static Mode negotiate(JSONObject health, Mode previous) {
        // A null health object leaves the mode unchanged.
        if (health == null) return previous;
        if (!health.has("selection_capability")) return Mode.LEGACY;
        JSONObject c = health.optJSONObject("selection_capability");
        // All five fields must match exactly. Boolean.TRUE.equals rejects a missing key and the
        // string "true".
        boolean compatible = c != null && integer(c, "schema_version") == 1 && SoundSelection.VERSION.equals(c.optString("policy_version")) && Boolean.TRUE.equals(c.opt("automatic_on_result")) && Boolean.TRUE.equals(c.opt("automatic_on_profile_change")) && "explicit-user-intent-1".equals(c.optString("review_write_contract"));
        return compatible ? Mode.MANAGED : Mode.UNSUPPORTED;
    }

    static void observePause(JSONObject health, ReviewJournal journal) throws Exception {
        if (health != null && Boolean.TRUE.equals(health.opt("review_writes_paused"))) journal.reviewPause("review_writes_paused");
    }

    static boolean resumeAllowed(JSONObject health) {
        // The UNSUPPORTED argument only matters for a null health object, which is already
        // excluded here. Resuming therefore needs LEGACY or MANAGED.
        return health != null && integer(health, "schema_version") == 1 && !Boolean.TRUE.equals(health.opt("review_writes_paused")) && negotiate(health, Mode.UNSUPPORTED) != Mode.UNSUPPORTED;
    }

    /**
     * Only JSON Integer or Long values count. A double, a string or a missing key gives -1, so
     * checks such as schema_version == 1 fail.
     */
    static long integer(JSONObject source, String name) {
        Object value = source.opt(name);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : -1;
    }

    /**
     * Only the "result" member, wrapped in a fresh object, is hashed, so other fields of the
     * result do not change the fingerprint.
     */
    static String fingerprint(JSONObject result) throws Exception {
        return PhoneArchive.sha(new JSONObject().put("result", result.opt("result")).toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean valid(JSONObject result, JSONObject selection, long activeProfile, long verifiedReviewWrite) {
        if (selection == null || !selection.has("result_sha256") || integer(selection, "schema_version") != 1 || !SoundSelection.VERSION.equals(selection.optString("policy_version")) || integer(selection, "revision") < 1 || integer(selection, "profile_revision") != activeProfile || integer(selection, "review_revision") != verifiedReviewWrite || !(selection.opt("ambiguous") instanceof Boolean)) return false;
        Object digest = selection.opt("result_sha256");
        // A null result requires a JSON-null digest. Otherwise the digest must be a 64-character
        // lowercase hex string.
        if (!(result.isNull("result") ? selection.isNull("result_sha256") : digest instanceof String && ((String) digest).matches("[0-9a-f]{64}"))) return false;
        String state = selection.optString("state"), reason = selection.optString("reason"), group = selection.optString("group"), manual = result.optString("review_status", "unreviewed");
        // A manual review overrides automatic rules. "kept" needs selected/manual_keep, and
        // "ignored" needs trash/manual_ignore, both with no group and not ambiguous. Any status
        // other than "unreviewed" then fails.
        if (manual.equals("kept")) return state.equals("selected") && reason.equals("manual_keep") && group.isEmpty() && !selection.optBoolean("ambiguous");
        if (manual.equals("ignored")) return state.equals("trash") && reason.equals("manual_ignore") && group.isEmpty() && !selection.optBoolean("ambiguous");
        if (!manual.equals("unreviewed")) return false;
        // Without a positive active profile, or before the result state is "succeeded" or
        // "complete", only a pending/analysis_pending record is accepted.
        if (activeProfile <= 0 || (!result.optString("state").equals("succeeded") && !result.optString("state").equals("complete"))) return state.equals("pending") && reason.equals("analysis_pending") && group.isEmpty() && !selection.optBoolean("ambiguous");
        if (state.equals("selected") && (reason.equals("confirmed_bark") || reason.equals("personal_bark_match")) && group.equals("bark") && !selection.optBoolean("ambiguous")) return true;
        // Pending review records must be ambiguous and apply only to audio on the box SD, or
        // pending there.
        if (state.equals("pending")) return (reason.equals("needs_review") || reason.equals("rejected_bark")) && group.isEmpty() && selection.optBoolean("ambiguous") && (result.optString("audio_location").equals("box_sd") || result.optString("audio_location").equals("box_sd_pending"));
        if (state.equals("selected")) return reason.equals("profile_match") && Arrays.asList(SoundGroups.IDS).contains(group);
        // In trash, "uncertain" must be ambiguous and "outside_profile" must not be.
        return state.equals("trash") && group.isEmpty() && (reason.equals("uncertain") && selection.optBoolean("ambiguous") || reason.equals("outside_profile") && !selection.optBoolean("ambiguous"));
    }

    static JSONObject read(JSONObject result, long activeProfile, long verifiedReviewWrite, ReviewJournal journal, Set<String> visibleGroups) throws Exception {
        String event = result.getString("event_id"), fingerprint = fingerprint(result);
        String[] local = null;
        // A journal read failure counts as no local copy, and unparsable local JSON leaves
        // localValue null.
        try { local = journal.selection(event); } catch (IOException ignored) { }
        JSONObject localValue = null;
        if (local != null) try { localValue = new JSONObject(local[1]); } catch (Exception ignored) { }
        boolean offline = result.optBoolean("selection_offline");
        JSONObject selection = result.optJSONObject("selection");
        // Offline with no server selection, the journal copy is used only if it was stored for the
        // same result fingerprint.
        if (offline && selection == null && local != null && local[0].equals(fingerprint)) selection = localValue;
        // valid returns false for a null selection, so the later calls never see null. A group
        // hidden from visibleGroups, or a revision older than the journal copy, also rejects:
        // local revision 3 against server revision 2 gives null.
        if (!valid(result, selection, activeProfile, verifiedReviewWrite) || ((selection.optString("reason").equals("profile_match") || selection.optString("reason").equals("personal_bark_match")) && !visibleGroups.contains(selection.optString("group"))) || localValue != null && integer(selection, "revision") < integer(localValue, "revision")) return null;
        // Only the online path writes, and only when the fingerprint or the stored text differs,
        // so an unchanged selection causes no journal write.
        if (!offline && (local == null || !local[0].equals(fingerprint) || !selection.toString().equals(local[1]))) journal.selection(event, fingerprint, selection.toString());
        return selection;
    }
}
