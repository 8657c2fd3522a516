/*
 * Merges local, tablet and remote history rows into one array for HistoryIndex. It drops rows
 * without an event_id, repeated ids, trashed rows and rows whose review status is ignored. All
 * three arrays must be non-null.
 */
package fr.alveren.pilot;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryRows {
  /** Merge three row sources in argument order, keeping the first row seen for
   * each event_id. */
  static JSONArray merge(JSONArray local, JSONArray tablet, JSONArray remote) {
    Set<String> seen = new HashSet<>();
    JSONArray result = new JSONArray();
    for (JSONArray source : new JSONArray[]{local, tablet, remote}) {
      for (int i = 0; i < source.length(); ++i) {
        JSONObject row = source.optJSONObject(i);
        // Rows in the trash or ignored by review are hidden.
        JSONObject selection = row == null ? null : row.optJSONObject("selection");
        String selectionState = row == null ? "" : row.optString(
            "selection_state", selection == null ? "" : selection.optString("state"));
        String reviewStatus = row == null ? "" : row.optString(
            "effective_review_status", row.optString("review_status"));
        if (row == null || row.optString("event_id").isEmpty()
            // Rows of the last source are always kept; others need available audio, and one
            // without it leaves its id to a later source.
            || source != remote && !(row.optBoolean("local_audio")
                || row.optBoolean("audio_available")
                || "box_sd".equals(row.optString("audio_location")))
            || !seen.add(row.optString("event_id"))
            || "trash".equals(selectionState)
            || "ignored".equals(reviewStatus)) continue;
      result.put(row);
    }
    }
    return result;
  }

}
