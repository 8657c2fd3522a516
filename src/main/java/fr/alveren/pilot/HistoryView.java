/*
 * Builds a history screen inside a host layout: a month calendar, drill-down lists by day, hour
 * and minute, a statistics view, and a selectable list of extracts with play and export buttons.
 * All navigation works the same way: a handler changes the shared State filter, then refresh
 * removes every child view and rebuilds the screen from index.visible(state). navigate also
 * scrolls the nearest ScrollView ancestor back to the top. Play buttons are kept in controls by
 * extract id, so updatePlayback can change their icons without a full rebuild. The constructor is
 * private, so render is the only way to create the view, and it also runs the first build.
 */
package fr.alveren.pilot;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every other section builder reads shown and the State, so each one must run inside refresh,
 * after shown has been recomputed.
 */
final class HistoryView extends LinearLayout {
	private final Context c;
	private final Appearance.Palette p;
	private final State state;
	private final HistoryIndex index;
	private final Consumer<String> play;
	private final Consumer<JSONArray> export;
	/**
	 * Keyed by extract id. eventList fills it, and each refresh clears it first, so it only ever
	 * holds the play buttons of rows that are on screen.
	 */
	private final Map<String, FrameLayout> controls = new HashMap<>();
	/**
	 * When non-null, the loaded history is partial: refresh adds a notice and a button that runs
	 * this callback.
	 */
	private final Runnable more;
	/**
	 * Recomputed on every refresh. The grid, bucket, statistics and list builders all depend on it
	 * being current.
	 */
	private List<HistoryIndex.Item> shown;
	/**
	 * Together with preparing, decides which icon, label and enabled state updateControls gives
	 * each play button.
	 */
	private String playing;
	private boolean preparing;

	private HistoryView(Context context, Appearance.Palette palette, State history,
	                    JSONArray source, Consumer<String> listener, Consumer<JSONArray> exporter,
	                    Runnable loadMore, String activeId) {
		super(context);
		c = context;
		p = palette;
		state = history;
		play = listener;
		export = exporter;
		more = loadMore;
		playing = activeId;
		// Built once from source in the device time zone. Later refreshes only filter this same
		// index, so new source data needs a new render.
		index = new HistoryIndex(source, ZoneId.systemDefault());
		setOrientation(VERTICAL);
	}

	static void render(LinearLayout host, Appearance.Palette palette, State history,
	                   JSONArray source, Consumer<String> play, Consumer<JSONArray> export,
	                   Runnable loadMore, String activeId) {
		HistoryView view = new HistoryView(host.getContext(), palette, history, source, play, export,
			loadMore, activeId);
		host.addView(view, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The first build happens only here. Without this call the view stays empty until some
		// other path calls refresh.
		view.refresh();
	}

	/**
	 * Scans only the direct children of host, so a HistoryView nested deeper is not reached. It
	 * swaps play icons and does not rebuild, so filters and scroll position stay as they are. A
	 * null host is ignored.
	 */
	static void updatePlayback(LinearLayout host, String activeId, boolean loading) {
		if (host == null) return;
		for (int i = 0; i < host.getChildCount(); i++) {
			if (!(host.getChildAt(i) instanceof HistoryView)) continue;
			HistoryView view = (HistoryView) host.getChildAt(i);
			view.playing = activeId;
			view.preparing = loading;
			view.updateControls();
		}
	}

	private int dp(float value) { return PenpotUi.dp(c, value); }
	private TextView text(String value, int sp, int color, boolean bold) {
		return PenpotUi.text(c, value, sp, color, bold);
	}
	private void gap(int value) { PenpotUi.gap(this, value); }
	private LinearLayout row() {
		LinearLayout row = new LinearLayout(c);
		row.setGravity(Gravity.CENTER_VERTICAL);
		return row;
	}
	private LinearLayout.LayoutParams flex() {
		return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
	}
	private LinearLayout panel() {
		LinearLayout panel = PenpotUi.column(c);
		panel.setPadding(dp(14), dp(14), dp(14), dp(14));
		panel.setBackground(PenpotUi.surface(c, p.surface, 18));
		addView(panel);
		return panel;
	}
	/**
	 * Gives a touch target at least 48dp high, a spoken label, and a ripple over a rounded fill.
	 * The ripple colour follows the palette's dark flag.
	 */
	private void clickable(View view, String label, int fill, Runnable action) {
		view.setMinimumHeight(dp(48));
		view.setContentDescription(label);
		PenpotUi.buttonSemantics(view);
		view.setBackground(new RippleDrawable(
			ColorStateList.valueOf(p.dark ? 0x2affffff : 0x18000000),
			PenpotUi.surface(c, fill, 14), null));
		view.setOnClickListener(ignored -> action.run());
	}
	private TextView button(String label, boolean primary, Runnable action) {
		TextView button = text(label, 14, primary ? p.onPrimary : p.primary, true);
		button.setGravity(Gravity.CENTER);
		button.setPadding(dp(6), dp(8), dp(6), dp(8));
		clickable(button, label, primary ? p.primary : p.tint, action);
		return button;
	}
	/**
	 * Places the two views in one column when the font scale is above 1.25 or the screen is under
	 * 340dp wide. For example, a font scale of 1.3 gives left, a 6dp gap, then right. Otherwise
	 * both views get equal weight in one row, with an 8dp spacer between them.
	 */
	private void pair(LinearLayout parent, View left, View right) {
		boolean stacked = getResources().getConfiguration().fontScale > 1.25f
			|| getResources().getConfiguration().screenWidthDp < 340;
		if (stacked) { parent.addView(left); PenpotUi.gap(parent, 6); parent.addView(right); return; }
		LinearLayout row = row();
		row.addView(left, flex());
		row.addView(new View(c), new LinearLayout.LayoutParams(dp(8), 1));
		row.addView(right, flex());
		parent.addView(row);
	}
	/**
	 * Used after navigation changes so the new content starts at the top. The "show more" buttons
	 * call refresh directly, which keeps the scroll position. If there is no ScrollView ancestor,
	 * only the rebuild happens.
	 */
	private void navigate() {
		refresh();
		ViewParent parent = getParent();
		while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
		if (parent instanceof ScrollView) ((ScrollView) parent).scrollTo(0, 0);
	}

	private void refresh() {
		// Clearing controls stops updateControls from touching buttons that have just been
		// detached.
		removeAllViews(); controls.clear();
		shown = index.visible(state);
		Set<String> ids = new HashSet<>();
		for (HistoryIndex.Item item : shown) ids.add(item.id);
		// Drops selected ids that are no longer visible. The "select all" test in eventList
		// compares selected.size() with shown.size(), and it is only correct because of this step.
		state.selected.retainAll(ids);
		addView(text(state.statistics ? "Statistiques" : "Historique", 28, p.text, true)); gap(14);
		TextView calendar = button("Calendrier", !state.statistics, () -> { state.statistics = false; navigate(); });
		TextView stats = button("Statistiques", state.statistics, () -> { state.statistics = true; navigate(); });
		calendar.setSelected(!state.statistics); stats.setSelected(state.statistics);
		pair(this, calendar, stats); gap(12);
		pair(this, button("Période", false, this::periodDialog),
			button(state.kind == null ? "Tous les sons" : state.kind.label, false, this::kindDialog));
		gap(14);
		if (more != null) {
			addView(text("Historique partiel. Les totaux et l’export concernent les extraits chargés.",
				13, p.muted, false)); gap(6);
			addView(button("Charger les extraits précédents", false, more)); gap(12);
		}
		if (index.invalid > 0) {
			addView(text(index.invalid + " extrait(s) sans date ou identifiant valide.", 13, p.muted, false));
			gap(8);
		}
		// The month grid appears only in calendar mode when no day, no range and no all-dates
		// choice is set. Every other case shows a period header instead.
		if (!state.statistics && state.day == null && state.from == null && !state.allDates) {
			monthGrid();
		} else {
			if (!state.statistics) {
				// The back label follows the deepest level that is set: minute, then hour, then a
				// parent range, and otherwise the month.
				addView(button(state.minute >= 0 ? "Toutes les minutes" : state.hour >= 0
					? "Toutes les heures" : state.parentFrom != null ? "Revenir à la période"
					: "Revenir au mois", false, () -> { state.back(); navigate(); })); gap(6);
			}
			addView(text(state.periodLabel(), 20, p.text, true)); gap(10);
			if (state.statistics) statistics();
			else if (state.minute < 0 && !shown.isEmpty()) buckets();
		}
		gap(14);
		if (shown.isEmpty()) {
			addView(text("Aucun extrait chargé pour cette période et ce filtre.", 15, p.muted, false));
			if (!index.items.isEmpty()) {
				gap(10);
				addView(button("Voir le dernier extrait chargé", false, () -> {
					// Clears the kind filter and leaves statistics mode, then opens the day of the
					// first element of index.items.
					state.kind = null; state.statistics = false; state.day(index.items.get(0).time.toLocalDate());
					navigate();
				}));
			}
		} else eventList();
	}

	private void periodDialog() {
		String[] labels = {"Aujourd’hui", "7 derniers jours", "30 derniers jours",
			"Ce mois", "Choisir deux dates", "Tout l’historique chargé"};
		// Item positions match the labels array. Choice 4 chains two date pickers, and the range
		// is applied only once the second date is picked. Cancelling either picker leaves the
		// state unchanged.
		new AlertDialog.Builder(c).setTitle("Période").setItems(labels, (dialog, item) -> {
			LocalDate today = LocalDate.now();
			if (item == 4) pickDate("Date de début", state.from != null ? state.from : state.month.atDay(1),
				first -> pickDate("Date de fin", state.to != null ? state.to : first,
					second -> { state.range(first, second); navigate(); }));
			else {
				if (item == 0) state.day(today);
				else if (item == 1 || item == 2) state.range(today.minusDays(item == 1 ? 6 : 29), today);
				else if (item == 3) state.month(YearMonth.from(today));
				else { state.clearDate(); state.allDates = true; }
				navigate();
			}
		}).setNegativeButton("Annuler", null).show();
	}

	private void pickDate(String title, LocalDate initial, Consumer<LocalDate> done) {
		// DatePickerDialog uses zero-based months, so the month is shifted by one in each
		// direction.
		DatePickerDialog dialog = new DatePickerDialog(c, (picker, y, month, day) ->
			done.accept(LocalDate.of(y, month + 1, day)), initial.getYear(),
			initial.getMonthValue() - 1, initial.getDayOfMonth());
		dialog.setTitle(title); dialog.show();
	}

	/**
	 * Position 0 means all kinds, and kind k sits at k.ordinal() + 1. For example, which = 2
	 * selects values[1], and a current kind with ordinal 0 pre-checks position 1.
	 */
	private void kindDialog() {
		HistoryIndex.Kind[] values = HistoryIndex.Kind.values();
		String[] labels = new String[values.length + 1]; labels[0] = "Tous les sons";
		for (int i = 0; i < values.length; i++) labels[i + 1] = values[i].label;
		new AlertDialog.Builder(c).setTitle("Type de son")
			.setSingleChoiceItems(labels, state.kind == null ? 0 : state.kind.ordinal() + 1,
				(dialog, which) -> {
					state.kind = which == 0 ? null : values[which - 1]; state.changed();
					dialog.dismiss(); navigate();
				}).setNegativeButton("Annuler", null).show();
	}

	/**
	 * HOWL and ROLL share one colour. OTHER and any other kind not listed take the default colour,
	 * and markers relies on that default when it groups kinds.
	 */
	static int color(HistoryIndex.Kind kind, boolean dark) {
		switch (kind) {
			case HOWL: case ROLL: return dark ? 0xffffdd57 : 0xffffcc24;
			case BARK: return dark ? 0xff78bcff : 0xff1769cc;
			case STEP: return dark ? 0xffff8686 : 0xffce3238;
			case UNCLASSIFIED: return dark ? 0xffadb8c2 : 0xff6b7884;
			default: return dark ? 0xff81daca : 0xff197769;
		}
	}
	private int color(HistoryIndex.Kind kind) { return color(kind, p.dark); }

	private View symbol(HistoryIndex.Kind kind) {
		View icon = new AlverenViews.Icon(c, kind.icon, color(kind));
		// In light mode, HOWL and ROLL icons get a rounded backing surface behind them.
		if (!p.dark && (kind == HistoryIndex.Kind.HOWL || kind == HistoryIndex.Kind.ROLL)) {
			icon.setBackground(PenpotUi.surface(c, 0xff493d18, 8));
		}
		return icon;
	}
	private View arrow(int direction) {
		FrameLayout cell = new FrameLayout(c);
		cell.addView(new AlverenViews.Icon(c, direction < 0 ? "back" : "chevron", p.primary),
			new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
		// Direction -1 goes back one month and 1 goes forward one, then the screen is rebuilt for
		// that month.
		clickable(cell, direction < 0 ? "Mois précédent" : "Mois suivant", p.tint, () -> {
			state.month(state.month.plusMonths(direction)); navigate();
		});
		return cell;
	}

	/**
	 * Only exactly 1 takes the singular, so 0 reads "0 extraits".
	 */
	private static String count(int value) { return value + (value == 1 ? " extrait" : " extraits"); }

	private void monthGrid() {
		LinearLayout header = row();
		header.addView(arrow(-1), new LinearLayout.LayoutParams(dp(48), dp(48)));
		TextView title = text(state.periodLabel(), 18, p.text, true); title.setGravity(Gravity.CENTER);
		header.addView(title, flex());
		header.addView(arrow(1), new LinearLayout.LayoutParams(dp(48), dp(48)));
		addView(header); gap(8);
		// Groups shown by local date. Days without items are absent, so a null summary below means
		// an empty day.
		Map<LocalDate, HistoryIndex.Summary> days = new HashMap<>();
		for (HistoryIndex.Item item : shown)
			days.computeIfAbsent(item.time.toLocalDate(), ignored -> new HistoryIndex.Summary()).add(item);
		LinearLayout weekdays = row();
		String[] labels = {"L", "M", "M", "J", "V", "S", "D"};
		for (String label : labels) { TextView day = text(label, 13, p.muted, true); day.setGravity(Gravity.CENTER); weekdays.addView(day, flex()); }
		addView(weekdays); gap(4);
		// This local index shadows the HistoryIndex field for the rest of the method.
		LocalDate today = LocalDate.now(); int index = 0; LinearLayout row = null;
		// A new row starts at cells 0, 7, 14 and so on. Cell 0 always opens a row, so row is never
		// null when used. Null dates from CalendarRules.cells become blank spacers.
		for (LocalDate date : CalendarRules.cells(state.month)) {
			if (index++ % 7 == 0) { row = row(); addView(row); gap(3); }
			LinearLayout.LayoutParams slot = flex(); slot.setMargins(dp(1), 0, dp(1), 0);
			if (date == null) { row.addView(new View(c), slot); continue; }
			HistoryIndex.Summary summary = days.get(date);
			LinearLayout cell = PenpotUi.column(c); cell.setGravity(Gravity.CENTER);
			// Today takes the primary colour. Otherwise the number is muted on empty days and
			// normal on days with items, and it is bold on days with items or on today.
			TextView number = text(String.valueOf(date.getDayOfMonth()), 14,
				date.equals(today) ? p.primary : summary == null ? p.muted : p.text,
				summary != null || date.equals(today));
			number.setGravity(Gravity.CENTER); number.setMaxLines(1);
			number.setAutoSizeTextTypeUniformWithConfiguration(11, 14, 1, TypedValue.COMPLEX_UNIT_DIP);
			cell.addView(number, new LinearLayout.LayoutParams(-1, dp(24)));
			// The spoken label gives the full date, the total, and each kind's count for that day.
			String label = date.format(DateTimeFormatter.ofPattern("EEEE d MMMM uuuu", Locale.FRANCE))
				+ ", " + count(summary == null ? 0 : summary.size);
			if (summary != null) {
				for (Map.Entry<HistoryIndex.Kind, Integer> categoryCount : summary.counts.entrySet())
					label += ", " + categoryCount.getKey().label + " " + categoryCount.getValue();
				cell.addView(markers(summary), new LinearLayout.LayoutParams(-1, dp(12)));
			}
			clickable(cell, label, date.equals(today) ? p.tint : p.surface, () -> { state.day(date); navigate(); });
			row.addView(cell, slot);
		}
		gap(8);
		pair(this, legend(HistoryIndex.Kind.BARK), legend(HistoryIndex.Kind.HOWL));
		pair(this, legend(HistoryIndex.Kind.STEP), legend(HistoryIndex.Kind.ROLL));
		// The UNCLASSIFIED legend is added only when some visible item has that kind.
		if (HistoryIndex.summarize(shown).counts.containsKey(HistoryIndex.Kind.UNCLASSIFIED))
			addView(legend(HistoryIndex.Kind.UNCLASSIFIED));
		if (!shown.isEmpty()) { gap(6); addView(text("Choisissez un jour pour voir les heures.", 13, p.muted, false)); }
	}

	private LinearLayout legend(HistoryIndex.Kind kind) {
		LinearLayout row = row(); row.setMinimumHeight(dp(32));
		row.addView(symbol(kind), new LinearLayout.LayoutParams(dp(24), dp(24)));
		TextView label = text(kind.label, 13, p.text, false); label.setPadding(dp(5), 0, 0, 0);
		row.addView(label, flex()); return row;
	}

	private View markers(HistoryIndex.Summary summary) {
		// Kinds drawn in the fallback colour share a single marker.
		Set<HistoryIndex.Kind> kinds = new LinkedHashSet<>();
		// Comparison is by colour in the current theme, and the LinkedHashSet keeps first-seen
		// order while dropping duplicates.
		for (HistoryIndex.Kind kind : summary.counts.keySet())
			kinds.add(color(kind) == color(HistoryIndex.Kind.OTHER)
				? HistoryIndex.Kind.OTHER : kind);
		return new View(c) {
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			@Override protected void onDraw(Canvas canvas) {
				// radius is the gap between marker centres: the smaller of 8dp and the width
				// divided by the marker count. x starts where the row of markers is centred. For
				// example, with 8px per step, 3 kinds and a width of 42, centres fall at 13, 21
				// and 29.
				float radius = Math.min(dp(8), getWidth() / (float) kinds.size());
				float x = (getWidth() - radius * (kinds.size() - 1)) / 2; float y = getHeight() / 2f;
				for (HistoryIndex.Kind kind : kinds) {
					// Each mark has a half-size of 0.39 of the spacing. ROLL is drawn as a rounded
					// square and every other kind as a circle.
					float size = radius * .39f; paint.setColor(color(kind));
					if (kind == HistoryIndex.Kind.ROLL)
						canvas.drawRoundRect(x - size, y - size, x + size, y + size,
							dp(1), dp(1), paint);
					else canvas.drawCircle(x, y, size, paint);
					x += radius;
				}
			}
		};
	}

	private void buckets() {
		// The reverse key order puts the latest day, hour or minute first. A key is the epoch day
		// when no day is chosen, the hour when a day is chosen, and the minute when an hour is
		// chosen. For example, 14:05 on a chosen day gives key 14, labelled "14 h".
		Map<Integer, HistoryIndex.Summary> map = new TreeMap<>(Comparator.reverseOrder());
		for (HistoryIndex.Item item : shown) {
			int key = state.day == null ? (int) item.time.toLocalDate().toEpochDay()
				: state.hour < 0 ? item.time.getHour() : item.time.getMinute();
			map.computeIfAbsent(key, ignored -> new HistoryIndex.Summary()).add(item);
		}
		addView(text(state.day == null ? "Par jour" : state.hour < 0 ? "Par heure" : "Par minute", 17, p.text, true));
		gap(6); int rendered = 0;
		for (Map.Entry<Integer, HistoryIndex.Summary> entry : map.entrySet()) {
			// rendered counts rows before the check, so at most state.limit rows are drawn.
			if (rendered++ >= state.limit) break;
			int key = entry.getKey(); HistoryIndex.Summary summary = entry.getValue();
			String label = state.day == null ? LocalDate.ofEpochDay(key).format(DateTimeFormatter.ofPattern("d MMM uuuu", Locale.FRANCE))
				: state.hour < 0 ? String.format(Locale.FRANCE, "%02d h", key)
					: String.format(Locale.FRANCE, "%02d h %02d", state.hour, key);
			LinearLayout row = row(); row.setPadding(dp(12), dp(8), dp(8), dp(8));
			row.addView(text(label, 15, p.text, true), flex());
			row.addView(markers(summary), new LinearLayout.LayoutParams(dp(42), dp(12)));
			TextView total = text(String.valueOf(summary.size), 14, p.muted, true); total.setGravity(Gravity.CENTER);
			row.addView(total, new LinearLayout.LayoutParams(-2, -2));
			row.addView(new AlverenViews.Icon(c, "chevron", p.primary), new LinearLayout.LayoutParams(dp(20), dp(20)));
			clickable(row, label + ", " + count(summary.size), p.surface, () -> {
				// A click moves one level down: from range to day, from day to hour, and from hour
				// to minute.
				if (state.day == null) state.openRangeDay(LocalDate.ofEpochDay(key));
				else if (state.hour < 0) state.hour(key); else state.minute(key);
				navigate();
			});
			addView(row); gap(4);
		}
		// Raises the limit by 20 and rebuilds with refresh, so the scroll position is kept.
		if (map.size() > state.limit) addView(button("Afficher plus de dates et d’heures", false, () -> { state.limit += 20; refresh(); }));
	}

	/**
	 * Rounds to whole seconds. A positive value under 0.5 s shows "< 1 s". For example, 3725.4
	 * becomes "1 h 02 min 05 s", and 90 becomes "1 min 30 s".
	 */
	private static String duration(double totalSeconds) {
		long seconds = Math.round(totalSeconds);
		if (seconds == 0 && totalSeconds > 0) return "< 1 s";
		if (seconds >= 3600) return String.format(Locale.FRANCE, "%d h %02d min %02d s", seconds / 3600, seconds / 60 % 60, seconds % 60);
		if (seconds >= 60) return String.format(Locale.FRANCE, "%d min %02d s", seconds / 60, seconds % 60);
		return seconds + " s";
	}
	/**
	 * Only an exact match shows 100 %. Near-zero and near-full values are clamped so they never
	 * display as 0,0 % or 100,0 %. For example, 1 of 3 gives "33,3 %", and 1 of 5000 gives "< 0,1
	 * %".
	 */
	private static String percentage(int value, int total) {
		if (value == total) return "100 %";
		double raw = value * 100.0 / total;
		if (raw < .05) return "< 0,1 %";
		if (raw >= 99.95) return "> 99,9 %";
		return String.format(Locale.FRANCE, "%.1f %%", raw);
	}

	private void statistics() {
		HistoryIndex.Summary summary = HistoryIndex.summarize(shown);
		LinearLayout totals = panel();
		// Replaces the default surface that panel set, giving the totals block the hero colours.
		totals.setBackground(PenpotUi.surface(c, p.hero, 18));
		totals.addView(text(count(summary.size), 24, p.onHero, true)); PenpotUi.gap(totals, 6);
		totals.addView(text("Durée cumulée · " + duration(summary.seconds), 15, p.onHero, true));
		totals.addView(text(summary.days.size() + (summary.days.size() == 1
			? " jour avec des sons" : " jours avec des sons"), 14, p.heroMuted, false));
		// The totals panel is always shown. The kind distribution and the hourly panels appear
		// only when items are visible.
		if (!shown.isEmpty()) {
			gap(12); LinearLayout distribution = panel();
			distribution.addView(text("Types de sons", 17, p.text, true));
			for (Map.Entry<HistoryIndex.Kind, Integer> entry : summary.counts.entrySet()) {
				HistoryIndex.Kind kind = entry.getKey(); int count = entry.getValue();
				LinearLayout row = row(); row.setMinimumHeight(dp(44));
				row.addView(symbol(kind), new LinearLayout.LayoutParams(dp(24), dp(24)));
				TextView name = text(kind.label, 14, p.text, true); name.setPadding(dp(8), 0, dp(6), 0);
				row.addView(name, flex());
				row.addView(text(count + " · " + percentage(count, summary.size), 14, p.muted, false));
				clickable(row, kind.label + ", " + count(count) + ". Afficher les extraits", p.surface, () -> {
					// Switches to the list filtered to this kind, in calendar mode.
					state.kind = kind; state.statistics = false; state.changed(); navigate();
				});
				distribution.addView(row); bar(distribution, count, summary.size, color(kind));
			}
			gap(12); LinearLayout time = panel();
			time.addView(text("Répartition par heure", 17, p.text, true));
			time.addView(text("Heure locale du téléphone", 13, p.muted, false));
			// The hourly bars are scaled to the busiest hour rather than the total, so that hour
			// fills the full width. Hours with no items are skipped.
			int max = 0; for (int value : summary.hours) max = Math.max(max, value);
			for (int hour = 0; hour < 24; hour++) {
				if (summary.hours[hour] <= 0) continue;
				int count = summary.hours[hour]; LinearLayout row = row(); row.setMinimumHeight(dp(36));
				row.addView(text(String.format(Locale.FRANCE, "%02d h", hour), 14, p.text, true), flex());
				row.addView(text(count(count), 14, p.muted, false)); time.addView(row);
				bar(time, count, max, p.primary);
			}
		}
	}

	/**
	 * The fill's weight is count out of a weight sum of total, so it covers count/total of the
	 * tinted track. For example, 3 of 12 fills a quarter.
	 */
	private void bar(LinearLayout parent, int count, int total, int color) {
		LinearLayout row = row(); row.setBackground(PenpotUi.surface(c, p.tint, 4));
		View fill = new View(c); fill.setBackground(PenpotUi.surface(c, color, 4));
		row.setWeightSum(total);
		row.addView(fill, new LinearLayout.LayoutParams(0, -1, count));
		parent.addView(row, new LinearLayout.LayoutParams(-1, dp(6)));
	}

	private void eventList() {
		addView(text(count(shown.size()), 19, p.text, true)); gap(8);
		// One-element arrays let updateActions refer to buttons that are created after it. It must
		// therefore run only after both have been assigned.
		final TextView[] selectionButton = new TextView[1], exportButton = new TextView[1];
		Runnable updateActions = () -> {
			// Reads "Tout désélectionner" only when every shown item is selected. This relies on
			// the retainAll step in refresh.
			String selectedLabel = state.selected.size() == shown.size()
				? "Tout désélectionner" : "Tout sélectionner";
			String exportLabel = state.selected.isEmpty()
				? "Exporter (" + shown.size() + ")"
				: "Exporter la sélection (" + state.selected.size() + ")";
			selectionButton[0].setText(selectedLabel);
			selectionButton[0].setContentDescription(selectedLabel);
			exportButton[0].setText(exportLabel);
			exportButton[0].setContentDescription(exportLabel);
		};
		selectionButton[0] = button("", false, () -> {
			// Selecting or clearing all rebuilds the list so every checkbox redraws. A single
			// checkbox change only relabels the two buttons.
			if (state.selected.size() == shown.size()) state.selected.clear();
			else for (HistoryIndex.Item item : shown) state.selected.add(item.id);
			refresh();
		});
		exportButton[0] = button("", true, () -> {
			JSONArray selected = HistoryIndex.export(shown, state.selected);
			// The export callback runs only when HistoryIndex.export returns a non-empty array.
			if (selected.length() > 0) export.accept(selected);
		});
		updateActions.run();
		pair(this, selectionButton[0], exportButton[0]); gap(10);
		// Only the first state.limit extracts get rows.
		int visible = Math.min(state.limit, shown.size());
		// The date appears only when no single day is chosen, because the list may then span
		// several days.
		DateTimeFormatter format = DateTimeFormatter.ofPattern(state.day == null ? "d MMM uuuu · HH:mm:ss" : "HH:mm:ss", Locale.FRANCE);
		for (int i = 0; i < visible; i++) {
			HistoryIndex.Item item = shown.get(i); JSONObject event = item.row;
			String time = item.time.format(format);
			String room = event.optString("room");
			// The room is left out when it is empty or equals the placeholder text.
			String details = time + " · " + duration(item.seconds)
				+ (room.isEmpty() || room.equals("Pièce non renseignée") ? "" : " · " + room);
			LinearLayout row = row(); row.setBackground(PenpotUi.surface(c, p.surface, 16));
			row.setPadding(0, dp(8), dp(4), dp(8));
			CheckBox check = new CheckBox(c); check.setChecked(state.selected.contains(item.id));
			check.setButtonTintList(ColorStateList.valueOf(p.primary));
			check.setContentDescription("Sélectionner " + item.kind.label + " · " + time);
			check.setOnCheckedChangeListener((ignored, value) -> {
				if (value) state.selected.add(item.id); else state.selected.remove(item.id);
				updateActions.run();
			});
			row.addView(check, new LinearLayout.LayoutParams(dp(48), dp(48)));
			LinearLayout labels = PenpotUi.column(c); LinearLayout title = row();
			title.addView(symbol(item.kind), new LinearLayout.LayoutParams(dp(22), dp(22)));
			TextView name = text(item.kind.label, 15, p.text, true); name.setPadding(dp(6), 0, 0, 0);
			title.addView(name, flex()); labels.addView(title); PenpotUi.gap(labels, 4);
			labels.addView(text(details, 13, p.muted, false)); row.addView(labels, flex());
			// The play frame starts empty. updateControls fills it at the end of eventList.
			if (item.playable) {
				FrameLayout play = new FrameLayout(c);
				clickable(play, "Écouter " + time, p.tint, () -> this.play.accept(item.id));
				controls.put(item.id, play);
				row.addView(play, new LinearLayout.LayoutParams(dp(48), dp(48)));
			} else labels.addView(text("Audio indisponible", 13, p.muted, false));
			addView(row); gap(8);
		}
		if (visible < shown.size()) addView(button("Afficher plus d’extraits", false, () -> { state.limit += 20; refresh(); }));
		// Gives the buttons just created icons that match the current playing and preparing
		// values.
		updateControls();
	}

	/**
	 * While preparing, every button is disabled and the active one shows a spinner. Otherwise the
	 * active button shows pause and the rest show play. A null playing matches no id, so all of
	 * them show play.
	 */
	private void updateControls() {
		for (Map.Entry<String, FrameLayout> entry : controls.entrySet()) {
			FrameLayout control = entry.getValue(); boolean active = entry.getKey().equals(playing);
			control.removeAllViews(); control.setEnabled(!preparing);
			control.addView(active && preparing ? new ProgressBar(c, null, android.R.attr.progressBarStyleSmall)
				: new AlverenViews.Icon(c, active ? "pause" : "play", p.primary),
				new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
			control.setContentDescription(active && preparing ? "Chargement du son" : active ? "Mettre en pause" : "Écouter le son");
		}
	}

	/**
	 * Adds nothing to HistoryIndex.Filter. It gives this view its own name for the shared filter.
	 */
	static final class State extends HistoryIndex.Filter {}
}
