/*
 * Defines the seven sound groups as parallel arrays: position i in IDS matches LABELS, ICONS and
 * COLORS at i. group maps free text to an id by trying an exact id, then French names, then
 * keyword substrings in a fixed priority, with "other" as the fallback. index and valid build on
 * that mapping.
 */
package fr.alveren.pilot;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

final class SoundGroups {
    static final String[] IDS = {"bark", "howl", "voice", "scream", "music", "noise", "other"};
    static final String[] LABELS = {"Aboiement", "Hurlement", "Voix", "Cri", "Musique", "Bruits", "Autre"};
    static final String[] ICONS = {"dog", "howl", "voice", "megaphone", "music", "hammer", "wave"};
    static final int[] COLORS = {0xff1769cc, 0xff936b00, 0xff207a64, 0xffb45a35, 0xff6953c7, 0xff527aaf, 0xff808080};

    static LinkedHashSet<String> all() { return new LinkedHashSet<>(Arrays.asList(IDS)); }

    /**
     * value must not be null, since it is lowercased first.
     */
    static String group(String value) {
        String result = value.toLowerCase(Locale.ROOT);
        if (Arrays.asList(IDS).contains(result)) return result;
        switch (result) {
            case "aboiement": case "aboiements": return "bark";
            case "hurlement": case "hurlements": return "howl";
            case "voix": return "voice";
            case "cri": case "cris": return "scream";
            case "musique": return "music";
            case "bruits": case "bruit": case "perceuse": return "noise";
            case "autre": return "other";
        }
        // Order decides overlaps: "dog howl" gives "howl" because howl is tested before bark.
        if (result.contains("howl")) return "howl";
        if (result.contains("bark") || result.equals("dog")) return "bark";
        if (result.contains("scream") || result.contains("shout") || result.contains("yell")) return "scream";
        if (result.contains("speech") || result.contains("voice") || result.contains("conversation") || result.contains("narration") || result.contains("laughter") || result.contains("whisper")) return "voice";
        if (result.contains("music") || result.contains("singing") || result.contains("piano") || result.contains("guitar")) return "music";
        if (result.contains("noise") || result.contains("impact") || result.contains("knock") || result.contains("footstep") || result.contains("hammer") || result.contains("vehicle") || result.contains("engine") || result.contains("traffic") || result.contains("drill") || result.contains("saw") || result.contains("chainsaw") || result.contains("tap") || result.contains("thump") || result.contains("slam")) return "noise";
        return "other";
    }

    /**
     * Never -1, because group always returns an id from IDS.
     */
    static int index(String value) { return Arrays.asList(IDS).indexOf(group(value)); }

    /**
     * An empty profile is valid, and null is not. Every entry must be one of the seven ids.
     */
    static boolean valid(Set<String> profile) { return profile != null && profile.size() <= 7 && all().containsAll(profile); }
}
