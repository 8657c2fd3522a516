/*
 * Applies the selection policy named by VERSION to an analysed sound's label predictions and a
 * profile of group ids. decide folds each label into a group, keeps the strongest profile group
 * above its threshold, and flags ambiguity. signature builds an order-independent key for a
 * profile.
 */
package fr.alveren.pilot;

import java.util.List;
import java.util.Set;

final class SoundSelection {
    static final String VERSION = "mac-families-multilabel-1";

    static final class Prediction {
        final String label;
        final double score;

        Prediction(String label, double score) {
            this.label = label;
            this.score = score;
        }
    }

    static final class Decision {
        final String state;
        final String group;
        final String reason;
        final boolean ambiguous;

        Decision(String state, String group, String reason, boolean ambiguous) {
            this.state = state;
            this.group = group;
            this.reason = reason;
            this.ambiguous = ambiguous;
        }
    }

    static double threshold(String group) {
        // voice and music need 0.9, and every other group needs 0.8.
        return group.equals("voice") || group.equals("music") ? .9 : .8;
    }

    static Decision decide(boolean analyzed, List<Prediction> predictions, Set<String> profile) {
        if (!analyzed) return new Decision("pending", "", "analysis_pending", false);
        if (!SoundGroups.valid(profile)) throw new IllegalArgumentException("selection_profile");
        String best = "", chosen = "";
        double bestScore = -1, familyScore = -1;
        boolean uncertain = false, invalid = false;
        for (Prediction prediction : predictions) {
            // A malformed prediction is skipped but still makes the outcome ambiguous.
            if (prediction == null || prediction.label == null || !Double.isFinite(prediction.score) || prediction.score < 0 || prediction.score > 1) { invalid = true; continue; }
            String family = SoundGroups.group(prediction.label);
            if (prediction.score > bestScore) { bestScore = prediction.score; best = family; }
            if (profile.contains(family)) {
                // Example with profile {bark}: bark 0.7 misses 0.8 but reaches 0.6, so it is only
                // marked uncertain, while bark 0.85 becomes the selected group; a weaker label that
                // also passes its threshold changes nothing.
                if (prediction.score >= threshold(family) && prediction.score > familyScore) { familyScore = prediction.score; chosen = family; }
                else if (prediction.score >= .6 && prediction.score < threshold(family)) uncertain = true;
            }
        }
        // Also ambiguous when the strongest group overall differs and passes its own threshold:
        // bark 0.85 selected alongside voice 0.95 is ambiguous.
        if (!chosen.isEmpty()) return new Decision("selected", chosen, "profile_match", uncertain || invalid || !best.equals(chosen) && bestScore >= threshold(best));
        return new Decision("trash", "", uncertain || invalid || predictions.isEmpty() ? "uncertain" : "outside_profile", uncertain || invalid || predictions.isEmpty());
    }

    static String signature(Set<String> profile) {
        StringBuilder result = new StringBuilder(VERSION);
        // Iterates IDS, not the set, so {music, bark} always gives VERSION + ":bark:music".
        for (String id : SoundGroups.IDS) if (profile.contains(id)) result.append(':').append(id);
        return result.toString();
    }
}
