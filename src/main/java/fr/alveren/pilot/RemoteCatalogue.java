/*
 * Builds a remote archive listing one page at a time, where each reply gives up to 16 entries and
 * a "next" cursor. Every append returns a new immutable catalogue with the pages merged and sorted
 * newest capture first. withPrevious fills an unfinished listing from an earlier complete one.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteCatalogue {
    static final RemoteCatalogue EMPTY = new RemoteCatalogue(Collections.emptyList(), "", 0);
    final List<ManualArchive.Entry> entries;
    final String after;
    final int pages;

    /**
     * Complete once at least one page is merged and the last cursor was empty. EMPTY has no pages,
     * so it is never complete.
     */
    boolean complete() { return pages > 0 && after.isEmpty(); }

    private RemoteCatalogue(List<ManualArchive.Entry> entries, String after, int pages) {
        this.entries = Collections.unmodifiableList(entries);
        this.after = after;
        this.pages = pages;
    }

    RemoteCatalogue append(JSONObject reply) throws Exception {
        // Caps the catalogue at 256 pages of at most 16 entries, so 4096 entries at most.
        if (complete() || pages >= 256) throw new IOException("catalogue_limit");
        JSONArray records = reply.getJSONArray("entries");
        if (records.length() > 16) throw new IOException("remote_catalogue");
        String order = after;
        List<ManualArchive.Entry> merged = new ArrayList<>(entries);
        for (int index = 0; index < records.length(); index++) {
            ManualArchive.Entry entry = new ManualArchive.Entry(records.getString(index).getBytes(StandardCharsets.US_ASCII));
            // Ids must rise strictly within a page and stay above the previous cursor, so a
            // repeated or overlapping page is rejected.
            if (entry.id.compareTo(order) <= 0) throw new IOException("remote_catalogue");
            merged.add(entry);
            order = entry.id;
        }
        String next = reply.getString("next");
        // A non-empty cursor must be this page's last id and must differ from the previous cursor,
        // so a page with no entries cannot loop.
        if (!next.isEmpty() && (!next.equals(order) || next.equals(after))) throw new IOException("remote_cursor");
        // Page 256 must be the last one.
        if (pages == 255 && !next.isEmpty()) throw new IOException("catalogue_limit");
        merged.sort(Comparator.comparingLong((ManualArchive.Entry item) -> item.captured).reversed());
        return new RemoteCatalogue(merged, next, pages + 1);
    }

    List<ManualArchive.Entry> withPrevious(RemoteCatalogue older) {
        // While this listing is still paging, it adds older entries beyond the cursor. With after
        // "m", an older entry "n" is added and "k" is not.
        if (complete() || older == null || !older.complete()) return entries;
        List<ManualArchive.Entry> all = new ArrayList<>(entries);
        for (ManualArchive.Entry entry : older.entries) if (entry.id.compareTo(after) > 0) all.add(entry);
        all.sort(Comparator.comparingLong((ManualArchive.Entry item) -> item.captured).reversed());
        return all;
    }
}
