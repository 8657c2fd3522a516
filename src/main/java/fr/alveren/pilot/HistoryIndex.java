/*
 * Builds a newest-first, filterable index of history event rows held as JSON objects. The
 * constructor turns each row that has an event_id and a parseable started_at into an Item in the
 * given zone, and counts unusable rows in invalid. Each Item classifies itself through kind. A
 * mutable Filter holds the drill-down state: kind, month, day or range, hour, minute and
 * statistics. visible applies that filter, summarize aggregates what it returns, and export hands
 * back the raw rows for a selection. Filter methods that change the period go through changed,
 * which empties the selection and resets the page limit.
 */
package fr.alveren.pilot;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryIndex {
  /**
   * Each constant carries a French display label and an icon name. ROLL, OTHER and UNCLASSIFIED
   * share the "wave" icon.
   */
  enum Kind {
    BARK("Aboiement", "dog"), HOWL("Hurlement", "howl"), STEP("Bruit de pas", "steps"),
    ROLL("Roulement", "wave"), VOICE("Voix", "voice"), SCREAM("Cri", "megaphone"),
    MUSIC("Musique", "music"), NOISE("Bruit", "hammer"), OTHER("Autre son", "wave"),
    UNCLASSIFIED("Non classé", "wave");

    final String label;
    final String icon;
    Kind(String label, String icon) { this.label = label; this.icon = icon; }
  }

  /**
   * Wraps one accepted row with its event id and zoned start time. The kind, playability and
   * duration are derived once, at construction.
   */
  static final class Item {
    final JSONObject row;
    final String id;
    final ZonedDateTime time;
    final Kind kind;
    final boolean playable;
    final double seconds;
    Item(JSONObject row, String id, ZonedDateTime time) {
      this.row = row;
      this.id = id;
      this.time = time;
      kind = HistoryIndex.kind(row);
      // Uses the same three audio tests as HistoryRows.merge: audio_available, local_audio, or an
      // audio_location of box_sd.
      playable = row.optBoolean("audio_available") || row.optBoolean("local_audio")
          || "box_sd".equals(row.optString("audio_location"));
      double value = row.optDouble("duration_seconds", 0.0);
      // A missing, NaN, infinite, zero or negative duration becomes 0.0, so Summary totals stay
      // finite; -3.5 gives 0.0.
      seconds = Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }
  }

  /** Recognizes footstep and rolling labels; anything else yields null.
   * "pas" only matches as the whole label. */
  private static Kind detail(String raw) {
    // Case is folded and underscores become spaces, so "Rolling_Cart" becomes "rolling cart" and
    // maps to ROLL. "rollingstock" does not match, because "rolling" must be the whole label or be
    // followed by a space.
    String s = raw.toLowerCase(Locale.ROOT).replace('_', ' ').trim();
    if (s.contains("footstep") || s.contains("foot step") || s.contains("bruit de pas")
        || s.contains("bruits de pas") || s.equals("pas") || s.equals("steps") || s.equals("step")) {
      return Kind.STEP;
    }
    if (s.contains("roulement") || s.equals("rolling") || s.startsWith("rolling ")) {
      return Kind.ROLL;
    }
    return null;
  }

  /** Map the row's categories to a small taxonomy. */
  static Kind kind(JSONObject row) {
    // Checks run in a fixed order, and the first hit wins. They are: exact category names, the
    // unclassified markers, detail on the category (or on label when category is empty), the five
    // SoundGroups groups, detail on the alternate name fields, detail on the first result class,
    // the noise group, and finally OTHER. Example: with no category and label "bruits_de_pas", the
    // source is the label and detail returns STEP.
    String category = row.optString("category");
    if (category.equalsIgnoreCase("Bruit de pas")) return Kind.STEP;
    if (category.equalsIgnoreCase("Roulement")) return Kind.ROLL;
    String source = category.isEmpty() ? row.optString("label") : category;
    if (source.isEmpty() || "Non classé".equalsIgnoreCase(source)
        || "unclassified".equalsIgnoreCase(source)) return Kind.UNCLASSIFIED;
    Kind exact = detail(source);
    if (exact != null) return exact;
    // Any other group falls through to the finer label checks. A noise group only becomes NOISE at
    // the end, after those checks fail.
    switch (SoundGroups.group(source)) {
      case "bark": return Kind.BARK;
      case "howl": return Kind.HOWL;
      case "voice": return Kind.VOICE;
      case "scream": return Kind.SCREAM;
      case "music": return Kind.MUSIC;
    }
    // These fields are tried in order, and the first one that detail recognizes decides the kind.
    String[] names = {"label", "sub_label", "sublabel", "subcategory", "display_name"};
    for (String name : names) {
      Kind semantic = detail(row.optString(name));
      if (semantic != null) return semantic;
    }
    JSONObject result = row.optJSONObject("result");
    JSONArray classes = result == null ? null : result.optJSONArray("classes");
    // An absent result, absent classes or an empty array all leave first null, so this step is
    // skipped.
    JSONObject first = classes == null ? null : classes.optJSONObject(0);
    if (first != null) {
      String[] firstNames = {"display_name", "label", "name"};
      for (String name : firstNames) {
        Kind semantic = detail(first.optString(name));
        if (semantic != null) return semantic;
      }
    }
    if (SoundGroups.group(source).equals("noise")) return Kind.NOISE;
    return Kind.OTHER;
  }

  /**
   * Kept newest first by the constructor. invalid counts entries without an event_id or with an
   * unparseable start; skipped duplicates are not counted.
   */
  final List<Item> items = new ArrayList<>();
  int invalid;

  HistoryIndex(JSONArray rows, ZoneId zone) {
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < rows.length(); ++i) {
      JSONObject row = rows.optJSONObject(i);
      // Non-object entries get an empty id and are counted as invalid.
      String id = row == null ? "" : row.optString("event_id");
      if (id.trim().isEmpty()) { ++invalid; continue; }
      // A repeated id is skipped silently. The id is only recorded after its time parses, so a
      // later copy can still be accepted if the first copy had a bad start.
      if (ids.contains(id)) continue;
      try {
        // The start must carry an offset. Parse failures are DateTimeExceptions and are counted
        // below. The instant is moved into the zone, so later day and hour tests use local time
        // there.
        ZonedDateTime time = OffsetDateTime.parse(row.optString("started_at"))
            .atZoneSameInstant(zone);
        items.add(new Item(row, id, time));
        ids.add(id);
      } catch (DateTimeException | NumberFormatException ignored) { ++invalid; }
    }
    // Sorts by instant, descending. List.sort is stable, so rows with equal instants keep their
    // input order.
    items.sort((left, right) ->
        right.time.toInstant().compareTo(left.time.toInstant()));
  }

  /**
   * Preserves the newest-first order of items.
   */
  List<Item> visible(Filter filter) {
    List<Item> out = new ArrayList<>();
    for (Item item : items) if (filter.includes(item)) out.add(item);
    return out;
  }

  /**
   * Holds counts per kind, the distinct local days, a 24-slot histogram by local hour, the total
   * duration and the number of items added.
   */
  static final class Summary {
    final EnumMap<Kind, Integer> counts = new EnumMap<>(Kind.class);
    final Set<LocalDate> days = new HashSet<>();
    final int[] hours = new int[24];
    double seconds;
    int size;
    void add(Item item) {
      counts.merge(item.kind, 1, Integer::sum);
      days.add(item.time.toLocalDate());
      ++hours[item.time.getHour()];
      seconds += item.seconds;
      ++size;
    }
  }

  static Summary summarize(List<Item> values) {
    Summary summary = new Summary();
    for (Item value : values) summary.add(value);
    return summary;
  }

  static JSONArray export(List<Item> items, Set<String> ids) {
    JSONArray out = new JSONArray();
    // An empty id set exports every item. The rows are put as the same JSONObject instances the
    // items hold.
    for (Item item : items) if (ids.isEmpty() || ids.contains(item.id)) out.put(item.row);
    return out;
  }

  /**
   * includes applies the kind first. The date test then goes by precedence: all dates, then the
   * from–to range, then the month when no day is set, then the day narrowed by hour and minute.
   */
  static class Filter {
    boolean statistics;
    Kind kind;
    /**
     * Defaults to the current month from the system clock in the default zone.
     */
    YearMonth month = YearMonth.now();
    LocalDate day;
    LocalDate from;
    LocalDate to;
    boolean allDates;
    LocalDate parentFrom;
    LocalDate parentTo;
    boolean parentAll;
    /**
     * -1 means no hour or minute is selected. These fields are only consulted when a day is set.
     */
    int hour = -1;
    int minute = -1;
    /**
     * Reset to 20 on every change; it is not read inside this class.
     */
    int limit = 20;

    final Set<String> selected = new HashSet<>();

    void reset() {
      statistics = false;
      kind = null;
      month = YearMonth.now();
      clearDate();
    }
    void changed() { selected.clear(); limit = 20; }
    void clearDate() {
      day = null; from = null; to = null; allDates = false;
      parentFrom = null; parentTo = null; parentAll = false;
      hour = -1; minute = -1; changed();
    }
    void month(YearMonth value) { clearDate(); month = value; }
    void day(LocalDate value) { clearDate(); month = YearMonth.from(value); day = value; }
    /**
     * The range is captured before day() runs, because day() clears it through clearDate.
     */
    void openRangeDay(LocalDate value) {
      boolean rangeAll = allDates;
      LocalDate rangeFrom = from;
      LocalDate rangeTo = to;
      day(value);
      // Remember the enclosing range so back() can return to it.
      parentAll = rangeAll;
      parentFrom = rangeFrom;
      parentTo = rangeTo;
    }
    void range(LocalDate first, LocalDate last) {
      clearDate();
      // Orders the two dates, so range(b, a) equals range(a, b). Equal dates give a one-day range.
      from = first.isBefore(last) ? first : last;
      to = first.isBefore(last) ? last : first;
      // month follows the end of the range and survives clearDate, so leaving the range lands on
      // its last month.
      month = YearMonth.from(to);
    }
    void hour(int value) {
      hour = value; minute = -1; changed();
    }
    void minute(int value) { minute = value; changed(); }
    /** Return false only when the history filter is already at the root. */
    boolean back() {
      // Unwinds in order: statistics, minute, hour, then the day's parent. Example: open a day
      // from range A–B, then pick hour 14. Successive calls then clear the hour, restore range(A,
      // B), clear to B's month, and finally return false.
      if (statistics) { statistics = false; return true; }
      if (minute >= 0) { minute = -1; changed(); return true; }
      if (hour >= 0) { hour = -1; changed(); return true; }
      if (day != null && parentAll) {
        // allDates is set after clearDate because clearDate resets it.
        clearDate(); allDates = true; return true;
      }
      if (day != null && parentFrom != null) {
        range(parentFrom, parentTo); return true;
      }
      if (day == null && from == null && !allDates) return false;
      clearDate(); return true;
    }

    boolean includes(Item item) {
      LocalDate date = item.time.toLocalDate();
      if (kind != null && item.kind != kind) return false;
      if (allDates) return true;
      // Both ends of the range are inclusive.
      if (from != null) return !date.isBefore(from) && !date.isAfter(to);
      if (day == null) return YearMonth.from(date).equals(month);
      if (!date.equals(day)) return false;
      if (hour >= 0 && item.time.getHour() != hour) return false;
      return minute < 0 || item.time.getMinute() == minute;
    }

    String periodLabel() {
      // Labels are French. For a day with hour 9 and minute 5, the label ends in " · 09 h 05".
      DateTimeFormatter dayFormat = DateTimeFormatter.ofPattern("d MMM uuuu", Locale.FRANCE);
      if (allDates) return "Tout l’historique chargé";
      if (from != null) return from.format(dayFormat) + " – " + to.format(dayFormat);
      if (day == null) return month.format(DateTimeFormatter.ofPattern("MMMM uuuu", Locale.FRANCE));
      String label = day.format(dayFormat);
      if (hour >= 0) label += minute < 0 ? String.format(Locale.FRANCE, " · %02d h", hour)
          : String.format(Locale.FRANCE, " · %02d h %02d", hour, minute);
      return label;
    }
  }
}
