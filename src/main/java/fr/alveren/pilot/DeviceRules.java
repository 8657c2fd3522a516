/*
 * Pure status helpers: recognising a local Mac association, deciding whether a stop was
 * acknowledged and a new start is allowed, cleaning display text and judging whether a report is
 * recent.
 */
package fr.alveren.pilot;

final class DeviceRules {
    static boolean isMacAssociation(String status, String source, String transport) {
        return "admin_observed_local".equals(status) && "mac_local".equals(source) && "associated_local".equals(transport);
    }
    static boolean stopAcknowledged(boolean requested, boolean failed, long ackReceivedAt, long stopRequestedAt) {
        // An acknowledgement at exactly the request time counts.
        return requested && !failed && ackReceivedAt >= stopRequestedAt;
    }
    static boolean stopAcknowledged(boolean requested, boolean failed, long ackReceivedAt, long stopRequestedAt,
                                    boolean eventRequested, String eventIdentifier) {
        // Also requires an event request and a lowercase UUID-shaped identifier.
        return eventRequested && eventIdentifier != null
                && eventIdentifier.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                && stopAcknowledged(requested, failed, ackReceivedAt, stopRequestedAt);
    }
    static boolean mayStart(boolean active, boolean pending, boolean stopRequested,
                            long ackReceivedAt, long stopRequestedAt) {
        // A start needs no active or pending session, and any earlier stop must have an
        // acknowledgement no older than its request.
        return !active && !pending && (!stopRequested || stopAcknowledged(true, false, ackReceivedAt, stopRequestedAt));
    }
    static String clean(String value, int maximum) {
        if (value == null) return "";
        // Control characters become spaces before trimming, then the text is cut to at most
        // maximum UTF-16 units.
        String text = value.replaceAll("[\\p{Cntrl}]", " ").trim();
        return text.substring(0, Math.min(maximum, text.length()));
    }
    static String name(String value) {
        String text = clean(value, 96);
        return text.isEmpty() ? "Boîtier du compte" : text;
    }
    static boolean reportFresh(long reportedAt, long now) {
        // Allows a report up to 5 s ahead of now and up to 120 s old: with reportedAt 100000, now
        // 96000 passes and now 220001 fails.
        return reportedAt > 0L && now >= reportedAt - 5_000L && now - reportedAt <= 120_000L;
    }
}
