/*
 * Pure checks on session tokens and expiry times in epoch milliseconds, deciding refresh, restore
 * and new expiry values.
 */
package fr.alveren.pilot;

final class SessionRules {
    static boolean token(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{40,256}");
    }

    static boolean refreshNeeded(String token, long expires, long now) {
        // Refresh starts 60 seconds before expiry, or at once for a malformed token.
        return !token(token) || expires <= now + 60_000L;
    }

    static boolean canRestore(String access, String refresh, long accessExpires, long refreshExpires, long now) {
        return (token(access) && accessExpires > now) || (token(refresh) && refreshExpires > now);
    }

    static long expires(long now, int seconds) {
        if (seconds < 1 || seconds > 3600) throw new IllegalArgumentException("Invalid session expiry");
        return Math.addExact(now, (long) seconds * 1000L);
    }
}
