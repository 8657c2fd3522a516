/*
 * Turns a stored recording's classifier result into a SoundSelection decision, then rewrites the
 * entry's fields so that audio stays available only for entries the strict profile selects.
 * decision builds Prediction values from the result's classes array and passes them to
 * SoundSelection.decide. matches reduces that decision to a yes or no. enforce uses both: it
 * leaves settled box SD entries alone, marks the rest pending or outside_profile, or sets their
 * category from SoundGroups.
 */
package fr.alveren.pilot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Applies the strict sound profile to stored recording entries. */
final class StrictSoundProfile {
    static SoundSelection.Decision decision(JSONObject result, Set<String> matched) {
        List<SoundSelection.Prediction> values = new ArrayList<>();
        JSONArray classes = result == null ? null : result.optJSONArray("classes");
        // Only the first 21 class entries are read. A null result, or one with no classes array,
        // still reaches decide with an empty list.
        for (int index = 0; classes != null && index < Math.min(21, classes.length()); index++) {
            JSONObject entry = classes.optJSONObject(index);
            // The label falls back from label to name to display_name, then to optString's empty
            // default. The confidence falls back from confidence to score to NaN, so a missing
            // score arrives as NaN and not as zero.
            if (entry != null) values.add(new SoundSelection.Prediction(
                    entry.optString("label", entry.optString("name", entry.optString("display_name"))),
                    entry.optDouble("confidence", entry.optDouble("score", Double.NaN))));
        }
        return SoundSelection.decide(true, values, matched);
    }

    static boolean matches(JSONObject result, Set<String> matched) {
        return decision(result, matched).state.equals("selected");
    }

    static JSONObject enforce(JSONObject value, Set<String> matched, boolean strict) throws Exception {
        String stored = value.optString("selection_reason");
        String location = value.optString("audio_location");
        // Entries on the box SD card whose reason already records a bark verdict, a review or a
        // manual choice are returned unchanged, so that verdict is not overwritten.
        if ((location.equals("box_sd") || location.equals("box_sd_pending")) &&
                (stored.equals("confirmed_bark") || stored.equals("personal_bark_match") ||
                 stored.equals("rejected_bark") || stored.equals("needs_review") ||
                 stored.equals("manual_keep") || stored.equals("manual_ignore"))) return value;
        boolean complete = value.optString("state").equals("succeeded") ||
                value.optString("state").equals("complete");
        // Non-strict mode, an unfinished job or a non-matching result all turn audio off. The
        // state is outside_profile only for a finished job under strict mode; every other case
        // gets pending.
        if (!strict || !complete || !matches(value.optJSONObject("result"), matched)) {
            value.put("selection_state", complete && strict ? "outside_profile" : "pending")
                    .put("audio_available", false).put("selection_reason", "strict_profile");
            return value;
        }
        SoundSelection.Decision decision = decision(value.optJSONObject("result"), matched);
        // The group's index in SoundGroups.IDS selects the matching entry of SoundGroups.LABELS. A
        // group absent from IDS gives -1 and leaves category unchanged.
        int index = Arrays.asList(SoundGroups.IDS).indexOf(decision.group);
        if (index >= 0) value.put("category", SoundGroups.LABELS[index]);
        return value;
    }
}
