/*
 * Turns a stored theme preference into one of three modes and builds the matching colour set.
 * normalize folds null or any unrecognised value into system, so isDark and label treat unknown
 * input as "follow the device". Palette resolves every colour once, from its dark flag, when it is
 * constructed.
 */
package fr.alveren.pilot;

final class Appearance {
    static final String SYSTEM = "system", LIGHT = "light", DARK = "dark";
    static String normalize(String value) { return LIGHT.equals(value) ? LIGHT : DARK.equals(value) ? DARK : SYSTEM; }
    /**
     * && binds tighter than ||, so dark is always dark, system is dark only when systemDark is
     * true, and light is never dark.
     */
    static boolean isDark(String preference, boolean systemDark) { return DARK.equals(normalize(preference)) || SYSTEM.equals(normalize(preference)) && systemDark; }
    /**
     * Returns a French display string for each mode, and unknown values get the system label.
     */
    static String label(String preference) { return LIGHT.equals(normalize(preference)) ? "Clair" : DARK.equals(normalize(preference)) ? "Sombre" : "Système"; }

    static final class Palette {
        /**
         * accent and accentBg are the same values as primary and tint, and onHero is identical in
         * both modes.
         */
        final boolean dark; final int bg, surface, elevated, text, muted, border, primary, onPrimary, tint, accent, accentBg, success, successBg, danger, dangerBg, warning, warningBg, hero, onHero, heroMuted;
        Palette(boolean dark) { this.dark = dark; bg = dark ? 0xFF101B23 : 0xFFF5F7F9; surface = dark ? 0xFF192A35 : 0xFFFFFFFF; elevated = dark ? 0xFF213E4D : 0xFFE8F3F7; text = dark ? 0xFFEEF5F8 : 0xFF182D39; muted = dark ? 0xFFB1C3CE : 0xFF586C78; border = dark ? 0xFF354955 : 0xFFDCE4E9; primary = dark ? 0xFF75D7FF : 0xFF16485D; onPrimary = dark ? 0xFF102F3E : 0xFFFFFFFF; tint = dark ? 0xFF213E4D : 0xFFE8F3F7; accent = primary; accentBg = tint; success = dark ? 0xFF97DEC2 : 0xFF17634C; successBg = dark ? 0xFF1B3D35 : 0xFFE5F3EC; danger = dark ? 0xFFFFAFB9 : 0xFFAD3446; dangerBg = dark ? 0xFF462C37 : 0xFFFCECEF; warning = dark ? 0xFFF4D095 : 0xFF805319; warningBg = dark ? 0xFF443624 : 0xFFFFF1DC; hero = dark ? 0xFF1C4355 : 0xFF143E50; onHero = 0xFFFFFFFF; heroMuted = dark ? 0xFFC3DCE7 : 0xFFBFD8E4; }
        /**
         * The index is clamped to 0..6, so -3 gives the first colour and 9 gives the seventh. The
         * array is rebuilt on every call.
         */
        int category(int i) { return (dark ? new int[]{0xFF78BCFF, 0xFFFFDD57, 0xFF85DBCA, 0xFFFFA0B6, 0xFFBBA7FF, 0xFF9FC8FF, 0xFFACC1CA} : new int[]{0xFF155BA9, 0xFF745600, 0xFF176C62, 0xFFB3324E, 0xFF6546CE, 0xFF245DA7, 0xFF526875})[Math.max(0, Math.min(6, i))]; }
        /**
         * Uses the same clamping and order as category, so category(i) and categoryBg(i) always
         * form a matching pair.
         */
        int categoryBg(int i) { return (dark ? new int[]{0xFF132E49, 0xFF423717, 0xFF193D36, 0xFF452733, 0xFF342953, 0xFF24364F, 0xFF273244} : new int[]{0xFFE7F1FF, 0xFFFFF3C7, 0xFFE1F4EF, 0xFFFDEAF0, 0xFFEEE9FF, 0xFFE7F1FF, 0xFFEDF0F5})[Math.max(0, Math.min(6, i))]; }
    }
}
