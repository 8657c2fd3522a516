/*
 * Decides whether a day falls in a selected period and builds Monday-first month grids, after
 * converting instants to local days.
 */
package fr.alveren.pilot;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CalendarRules {
  static boolean includes(LocalDate day, LocalDate exact, int period, LocalDate today) {
    if (day == null) return false;
    if (exact != null) return day.equals(exact);
    // An exact day overrides period; 0 is today, 1 the Monday-to-Sunday week, 3 any day, and any
    // other value the current month.
    if (period == 3) return true;
    LocalDate start, end;
    if (period == 0) {
      start = today;
    } else if (period == 1) {
      start = today.minusDays(today.getDayOfWeek().getValue() - 1);
    } else {
      start = today.withDayOfMonth(1);
    }
    if (period == 0) {
      end = today;
    } else if (period == 1) {
      end = start.plusDays(6);
    } else {
      end = today.withDayOfMonth(today.lengthOfMonth());
    }
    return !day.isBefore(start) && !day.isAfter(end);
  }

  static LocalDate localDay(String instant, ZoneId zone) {
    try {
      return OffsetDateTime.parse(instant).atZoneSameInstant(zone).toLocalDate();
    } catch (Exception unavailable) {
      return null;
    }
  }

  static List<LocalDate> cells(YearMonth month) {
    int first = month.atDay(1).getDayOfWeek().getValue() - 1;
    // Cells round up to whole weeks: a 31-day month starting on Wednesday has first=2, so
    // (31+2+6)/7*7 gives 35 cells with 2 leading and 2 trailing nulls.
    int length = (month.lengthOfMonth() + first + 6) / 7 * 7;
    ArrayList<LocalDate> cells = new ArrayList<>();
    for (int index = 0; index < length; index++) {
      int day = index - first + 1;
      cells.add(day < 1 || day > month.lengthOfMonth() ? null : month.atDay(day));
    }
    return Collections.unmodifiableList(cells);
  }
}
