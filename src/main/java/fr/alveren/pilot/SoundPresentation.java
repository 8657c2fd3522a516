/*
 * Turns a server response body into the group index, title and review flag shown for a sound. A
 * non-review response with a known selected_group is shown directly. Otherwise a clear winning
 * group score gives a "possible" title, and everything else, including unparsable bodies, falls
 * back to index 6 with "À vérifier".
 */
package fr.alveren.pilot;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class SoundPresentation {
    final int index;
    final String title;
    final boolean review;

    private SoundPresentation(int index, String title, boolean review) {
        this.index = index;
        this.title = title;
        this.review = review;
    }

    static SoundPresentation of(byte[] body) {
        try {
            JSONObject response = new JSONObject(new String(body, StandardCharsets.UTF_8));
            boolean reviewResult = response.optString("selection_state").equals("review");
            int selected = Arrays.asList(SoundGroups.IDS).indexOf(response.optString("selected_group")),
                    index = 6;
            if (!reviewResult && selected >= 0) return new SoundPresentation(selected, SoundGroups.LABELS[selected], false);
            double best = 0, second = 0;
            double[] scores = new double[SoundGroups.IDS.length];
            JSONArray raw = response.optJSONArray("group_scores");
            if (raw != null) for (int i = 0; i < raw.length(); i++) {
                JSONObject score = raw.getJSONObject(i);
                int group = Arrays.asList(SoundGroups.IDS).indexOf(score.optString("group"));
                double value = score.optDouble("score", -1);
                // Keeps each group's highest score within [0,1]. NaN values, out-of-range values
                // and unknown groups are dropped.
                if (group >= 0 && Double.isFinite(value) && value >= 0 && value <= 1) scores[group] = Math.max(scores[group], value);
            }
            for (int i = 0; i < scores.length; i++) {
                // Example: bark .7 and voice .45 give best .7 at index 0 and second .45. The gap
                // of .25 meets .2, so the title becomes "Aboiement possible". All-zero scores
                // leave index at 6.
                if (scores[i] > best) { second = best; best = scores[i]; index = i; }
                else second = Math.max(second, scores[i]);
            }
            // Indexes 2 and 5 take the plural "possibles".
            if (reviewResult && index != 6 && best >= .6 && best - second >= .2) return new SoundPresentation(index, SoundGroups.LABELS[index] + (index == 2 || index == 5 ? " possibles" : " possible"), true);
        } catch (Exception ignored) {
        }
        return new SoundPresentation(6, "À vérifier", true);
    }
}
