/*
 * Shows the sound recordings kept on a remote SD card and plays one at a time. The catalogue loads
 * page by page on a single background thread, and each page result is posted back to the main
 * thread; if still current, it replaces the catalogue and requests the next page until the
 * catalogue reports complete. Every background task carries a copy of the shared generation
 * counter, and its result is dropped when the counter has moved on because of a new load, a pause,
 * a play request or onStop. Playback downloads the whole sound into a byte array and feeds
 * MediaPlayer from memory; stop() releases the player and zero-fills those bytes. The busy and
 * loading flags keep playback and page loading from overlapping, and they drive the refresh
 * button's label and action.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class RemoteSdActivity extends Activity {
    /**
     * One worker thread, so page fetches and audio transfers run one at a time in submission
     * order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this main-looper handler, so views and the fields
     * below are only changed on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private RemoteSdClient client;
    private Appearance.Palette palette;
    private TextView status;
    private TextView position;
    private Button refresh;
    private Button toggle;
    private LinearLayout playerBar;
    private ProgressBar progress;
    /**
     * Holds only the most recently submitted task; interruptLoad and onStop cancel it with
     * interruption.
     */
    private Future<?> pending;
    private MediaPlayer player;
    /**
     * Bytes behind the current player, zero-filled by stop().
     */
    private byte[] audio;
    /**
     * Pages loaded so far; reset to EMPTY by load, by onStop and after box or login failures.
     */
    private RemoteCatalogue catalogue = RemoteCatalogue.EMPTY;
    private boolean busy;
    private boolean loading;
    private boolean visible;
    /**
     * Token compared by every posted result. Example: a page run starts with token 5, the user
     * pauses and the counter becomes 6, so the token-5 result arriving later returns without
     * touching anything.
     */
    private int generation;

    /**
     * Converts dp to pixels, rounding: 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private RippleDrawable tapSurface(int color, int radius) {
        // The ripple is translucent white on a dark palette and translucent black on a light one,
        // drawn over a surface of the given colour and radius.
        int ripple = palette.dark ? 0x28ffffff : 0x22000000;
        return new RippleDrawable(ColorStateList.valueOf(ripple),
                PenpotUi.surface(this, color, radius), null);
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        // The font is looked up by resource name at runtime rather than through a generated
        // constant.
        button.setTypeface(getResources().getFont(getResources()
                .getIdentifier("manrope_800", "font", getPackageName())));
        button.setTextColor(palette.onPrimary);
        button.setBackground(tapSurface(palette.primary, 16));
        // Removing the state list animator drops the default Button press elevation, so only the
        // ripple shows.
        button.setStateListAnimator(null);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void setLoading(boolean active) {
        loading = active;
        // INVISIBLE rather than GONE keeps the bar's 12 dp slot, so the list does not jump when
        // loading starts or stops.
        progress.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        int mask = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // Passes the stored "mode" preference (default "system") together with whether the system
        // is in night mode.
        palette = new Appearance.Palette(Appearance.isDark(
                getSharedPreferences("appearance", MODE_PRIVATE)
                        .getString("mode", "system"),
                mask == Configuration.UI_MODE_NIGHT_YES));
        Window window = getWindow();
        window.setStatusBarColor(palette.bg);
        window.setNavigationBarColor(palette.bg);
        // On a light palette the light-bar flags make the status and navigation icons dark; 0
        // clears them on a dark palette.
        window.getDecorView().setSystemUiVisibility(palette.dark
                ? 0
                : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = PenpotUi.column(this);
        root.setBackgroundColor(palette.bg);
        root.setPadding(dp(16), dp(8), dp(16), 0);
        // From API 30 the window draws edge to edge, and the root is padded by the system bar and
        // cutout insets plus the same 16/8 dp base padding; the bottom gets only the inset.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left + dp(16), bars.top + dp(8),
                        bars.right + dp(16), bars.bottom);
                return insets;
            });
        }
        setContentView(root);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout back = new FrameLayout(this);
        back.setContentDescription("Retour");
        PenpotUi.buttonSemantics(back);
        back.setBackground(tapSurface(palette.surface, 24));
        back.setOnClickListener(view -> back());
        back.addView(new AlverenViews.Icon(this, "back", palette.text),
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout titles = PenpotUi.column(this);
        titles.setPadding(dp(12), 0, 0, 0);
        TextView title = PenpotUi.text(this, "Vos sons à distance", 21, palette.text, true);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        titles.addView(title);
        titles.addView(PenpotUi.text(this, "Carte SD · accès par Internet", 13, palette.muted, false));
        header.addView(titles, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        status = PenpotUi.text(this, "Connexion sécurisée à votre box…", 14, palette.muted, false);
        status.setPadding(dp(4), dp(12), dp(4), dp(10));
        root.addView(status);

        refresh = button("Actualiser les sons", this::refreshOrResume);
        root.addView(refresh);

        playerBar = new LinearLayout(this);
        playerBar.setGravity(Gravity.CENTER_VERTICAL);
        playerBar.setVisibility(View.GONE);
        playerBar.setPadding(0, dp(8), 0, 0);
        position = PenpotUi.text(this, "", 15, palette.primary, true);
        playerBar.addView(position, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Stays disabled until a player has finished preparing.
        toggle = button("Lecture", this::toggle);
        toggle.setEnabled(false);
        playerBar.addView(toggle);
        root.addView(playerBar);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(palette.primary));
        progress.setVisibility(View.INVISIBLE);
        // -1 is MATCH_PARENT; the bar spans the full width.
        root.addView(progress, new LinearLayout.LayoutParams(-1, dp(12)));

        list = new ListView(this);
        list.setDivider(new ColorDrawable(Color.TRANSPARENT));
        list.setDividerHeight(dp(8));
        list.setPadding(0, 0, 0, dp(16));
        list.setClipToPadding(false);
        list.setItemsCanFocus(true);
        list.setAdapter(adapter);
        // Zero height with weight 1 gives the list all remaining vertical space.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        // Any failure to read the pairing leaves client null, so onStart never loads and the
        // refresh button stays hidden.
        try (LocalPhoneConfig config = LocalPhoneConfig.load(this)) {
            if (config == null) throw new IOException("device_missing");
            client = new RemoteSdClient(this, config.device);
        } catch (Exception ignored) {
            refresh.setVisibility(View.GONE);
            status.setText("Associez d’abord votre box dans l’application.");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        visible = true;
        // Each start reloads from scratch, since onStop emptied the catalogue.
        if (client != null) load();
    }

    /**
     * Swaps in new rows while keeping the scroll: it remembers the id and pixel offset of the top
     * visible row and then scrolls to that id. Example: row 7 visible at top -30, and after the
     * update that id sits at index 9, so setSelectionFromTop(9, -30). There is no anchor when the
     * list is at its first row, empty, or the position is past the old rows.
     */
    private void showRows(List<ManualArchive.Entry> entries) {
        int first = list.getFirstVisiblePosition();
        View top = list.getChildAt(0);
        String anchor = top == null || first <= 0 || first >= rows.size() ? null
                : rows.get(first).id;
        int offset = top == null ? 0 : top.getTop();
        rows = entries;
        adapter.notifyDataSetChanged();
        if (anchor == null) return;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id.equals(anchor)) {
                list.setSelectionFromTop(i, offset);
                return;
            }
        }
    }

    /**
     * Refresh button handler: ignored while a sound is transferring; while loading it pauses; with
     * a partial catalogue it resumes without clearing; otherwise it reloads from the first page.
     */
    private void refreshOrResume() {
        if (busy) return;
        if (loading) {
            interruptLoad();
            status.setText(catalogue.entries.size() + " sons chargés · liste en pause");
            return;
        }
        // Pages loaded but not complete means an earlier run was paused or failed.
        if (catalogue.pages > 0 && !catalogue.complete()) {
            stop();
            beginPages();
            return;
        }
        load();
    }

    private void interruptLoad() {
        if (!loading) return;
        setLoading(false);
        // Bumping the counter makes the in-flight page result be ignored, and cancel(true)
        // interrupts the worker.
        generation++;
        if (pending != null) pending.cancel(true);
        // The label offers to continue only when a partial catalogue is left to resume.
        refresh.setText(catalogue.pages > 0 && !catalogue.complete()
                ? "Continuer le chargement" : "Actualiser les sons");
    }

    private void load() {
        // Does nothing while a sound transfers, while pages load, or without a paired client.
        if (busy || loading || client == null) return;
        // Releases any playing sound first so playback and loading never run together.
        stop();
        catalogue = RemoteCatalogue.EMPTY;
        showRows(catalogue.entries);
        beginPages();
    }

    private void beginPages() {
        setLoading(true);
        // Restores the normal action, since failed() may have replaced it with the login action.
        refresh.setOnClickListener(view -> refreshOrResume());
        refresh.setEnabled(true);
        refresh.setText("Suspendre le chargement");
        status.setText(catalogue.pages == 0
                ? "Lecture de la première page de la carte SD…"
                : catalogue.entries.size() + " sons chargés · reprise en cours…");
        // A new token per run; every page of the run reuses it, and earlier runs become stale.
        fetchPage(++generation);
    }

    /**
     * Passes a snapshot of the catalogue to nextPage on the worker, then on the main thread adopts
     * the result and either finishes or calls itself again with the same token, so pages are
     * fetched strictly one after another.
     */
    private void fetchPage(int token) {
        RemoteCatalogue current = catalogue;
        pending = io.submit(() -> {
            try {
                RemoteCatalogue next = client.nextPage(current);
                // Displayed rows come from withPrevious, given recentCatalogue only while
                // incomplete and null once complete; the counts below use next.entries.
                List<ManualArchive.Entry> verified = next.withPrevious(
                        next.complete() ? null : client.recentCatalogue());
                ui.post(() -> {
                    // Dropped when the screen has stopped or a newer run, pause or play has taken
                    // over.
                    if (!visible || generation != token) return;
                    catalogue = next;
                    showRows(verified);
                    int found = next.entries.size();
                    if (next.complete()) {
                        setLoading(false);
                        refresh.setText("Actualiser les sons");
                        // Zero gives the empty message, one the singular wording, and any other
                        // count the plural.
                        status.setText(found == 0
                                ? "Aucun son conservé sur la carte SD."
                                : found + (found == 1 ? " son disponible"
                                        : " sons disponibles") + " · accès Internet vérifié");
                    } else {
                        status.setText(found + (found == 1 ? " son vérifié"
                                : " sons vérifiés") + " · chargement en cours…");
                        // Not recursion on the stack: each call submits a new task to the worker.
                        fetchPage(token);
                    }
                });
            } catch (Exception e) {
                // A failure in nextPage or recentCatalogue reaches failed() with this run's token.
                failed(token, e);
            }
        });
    }

    private void play(ManualArchive.Entry entry) {
        if (busy || !visible) return;
        // The key is id followed by sha; tapping the sound that is already prepared just pauses or
        // resumes it instead of downloading again.
        if (player != null && currentSound.equals(entry.id + entry.sha)
                && toggle.isEnabled()) {
            toggle();
            return;
        }
        // Otherwise any page loading is paused, the previous sound released, and busy set so
        // refresh and further taps are ignored until the bytes arrive.
        interruptLoad();
        stop();
        currentSound = entry.id + entry.sha;
        busy = true;
        progress.setVisibility(View.VISIBLE);
        refresh.setEnabled(false);
        status.setText("Transfert sécurisé depuis la SD…");
        int token = ++generation;
        pending = io.submit(() -> {
            try {
                // The bytes come back through a callback posted to the main thread; if the request
                // went stale meanwhile, they are zero-filled and dropped.
                client.audio(entry, pcm -> ui.post(() -> {
                    if (!visible || token != generation) {
                        Arrays.fill(pcm, (byte) 0);
                        return;
                    }
                    busy = false;
                    progress.setVisibility(View.INVISIBLE);
                    refresh.setEnabled(true);
                    audio = pcm;
                    player = new MediaPlayer();
                    try {
                        // Reads are served straight from the in-memory array: offsets outside it
                        // return -1 (end of data), and sizes are clamped to what remains, so
                        // length 1000, at 900 and size 256 copies 100 bytes.
                        player.setDataSource(new MediaDataSource() {
                            @Override public long getSize() { return pcm.length; }
                            @Override public int readAt(long at, byte[] out,
                                    int offset, int size) {
                                if (at < 0 || at >= pcm.length) return -1;
                                int read = Math.min(size, (int) (pcm.length - at));
                                System.arraycopy(pcm, (int) at, out, offset, read);
                                return read;
                            }
                            // Nothing to free here; stop() wipes the array.
                            @Override public void close() { /* byte[] reste géré */ }
                        });
                        // Each listener compares against the current player, so callbacks from a
                        // player already released and replaced are ignored.
                        player.setOnPreparedListener(ready -> {
                            if (player != ready) return;
                            ready.start();
                            status.setText("Lecture à distance · fichier vérifié");
                            playerBar.setVisibility(View.VISIBLE);
                            toggle.setEnabled(true);
                            toggle.setText("Pause");
                            // Starts the position display, which re-posts itself every 250 ms.
                            ui.post(tick);
                        });
                        player.setOnCompletionListener(ended -> {
                            if (player != ended) return;
                            ui.removeCallbacks(tick);
                            toggle.setText("Réécouter");
                            position.setText("00:10 / 00:10");
                            status.setText("Lecture terminée · original conservé sur la SD");
                            // If nothing restarts playback within 30 s, expireReplay runs stop(),
                            // releasing the player and wiping the bytes; toggle() cancels it on
                            // replay.
                            ui.postDelayed(expireReplay, 30_000);
                        });
                        player.setOnErrorListener((broken, what, extra) -> {
                            // Returning true marks the error handled, so MediaPlayer does not go
                            // on to call the completion listener.
                            if (player != broken) return true;
                            stop();
                            status.setText("Lecture interrompue · réessayez");
                            return true;
                        });
                        player.prepareAsync();
                    } catch (Exception ex) {
                        stop();
                        status.setText("Lecture impossible · réessayez");
                    }
                }));
            } catch (Exception e) {
                failed(token, e);
            }
        });
    }

    /**
     * Main-thread handling for any background failure, skipped if stale; it clears both busy and
     * loading and releases any player.
     */
    private void failed(int token, Exception e) {
        ui.post(() -> {
            if (!visible || token != generation) return;
            boolean wasLoading = loading;
            setLoading(false);
            busy = false;
            refresh.setEnabled(true);
            stop();
            // The HTTP status is read only from ApiClient.Failure and is 0 for any other
            // exception.
            int http = e instanceof ApiClient.Failure
                    ? ((ApiClient.Failure) e).status : 0;
            boolean expired = "login_required".equals(e.getMessage()) || http == 401;
            // A login failure (message or 401), 403 or 404 also drops the client's saved
            // catalogue; other failures keep pages loaded so far so they can be continued.
            boolean boxFailure = expired || http == 403 || http == 404;
            if (boxFailure) {
                client.forgetCatalogue();
                catalogue = RemoteCatalogue.EMPTY;
            }
            showRows(catalogue.entries);
            boolean partial = catalogue.pages > 0 && !catalogue.complete();
            refresh.setText(partial ? "Continuer le chargement" : "Actualiser les sons");
            refresh.setOnClickListener(view -> refreshOrResume());
            // Message priority: login, box access, 429, an interrupted page load, then failed
            // playback.
            String message = expired
                    ? "Reconnectez votre compte pour accéder aux sons à distance."
                    : boxFailure ? "Accès à la box à vérifier."
                    : http == 429 ? "Attendez une minute avant de réessayer."
                    : wasLoading ? "Chargement interrompu."
                    : "Lecture indisponible. Réessayez.";
            status.setText((partial ? catalogue.entries.size() + " sons chargés · " : "")
                    + message);
            // On login failure the button opens MainActivity with the remote_login extra and
            // closes this screen; beginPages or the next failure restores the normal action.
            if (expired) {
                refresh.setText("Se connecter à mon compte");
                refresh.setOnClickListener(view -> {
                    startActivity(new Intent(this, MainActivity.class)
                            .putExtra("remote_login", true));
                    finish();
                });
            }
        });
    }

    /**
     * Pausing keeps the player and bytes; resuming cancels a pending expiry and removes any queued
     * tick before posting one, so only one tick chain runs. Any exception releases the sound.
     */
    private void toggle() {
        if (player == null) return;
        try {
            if (player.isPlaying()) {
                player.pause();
                toggle.setText("Reprendre");
            } else {
                ui.removeCallbacks(expireReplay);
                ui.removeCallbacks(tick);
                player.start();
                ui.post(tick);
                toggle.setText("Pause");
                status.setText("Lecture à distance · fichier vérifié");
            }
        } catch (Exception ignored) {
            stop();
        }
    }

    /**
     * Each step checks for null, so it runs whether or not a sound is loaded; it also clears the
     * key that play() compares.
     */
    private void stop() {
        currentSound = "";
        ui.removeCallbacks(expireReplay);
        ui.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        if (audio != null) {
            // The array is zero-filled before the reference is dropped, so the sound's bytes do
            // not stay in memory.
            Arrays.fill(audio, (byte) 0);
            audio = null;
        }
        if (toggle != null) {
            playerBar.setVisibility(View.GONE);
            toggle.setEnabled(false);
            toggle.setText("Lecture");
        }
        if (position != null) position.setText("");
    }

    @Override
    public void onStop() {
        // Invalidates every outstanding result, cancels the running task, and empties player,
        // catalogue and list, so onStart always begins a fresh load.
        visible = false;
        generation++;
        if (pending != null) pending.cancel(true);
        busy = false;
        setLoading(false);
        stop();
        catalogue = RemoteCatalogue.EMPTY;
        showRows(catalogue.entries);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Interrupts any running task and refuses new ones.
        io.shutdownNow();
        super.onDestroy();
    }

    private void back() {
        // Back always opens MainActivity and closes this screen rather than returning to whatever
        // was below.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * A list row built once and reused by the adapter; bind() swaps in the texts and click action
     * for each entry.
     */
    private final class RecordingRow extends LinearLayout {
        private final TextView clock;
        private final TextView day;

        RecordingRow() {
            super(RemoteSdActivity.this);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(12), dp(10), dp(16), dp(10));
            setMinimumHeight(dp(68));
            setBackground(tapSurface(palette.surface, 18));
            PenpotUi.buttonSemantics(this);

            FrameLayout icon = new FrameLayout(getContext());
            icon.setBackground(PenpotUi.surface(getContext(), palette.tint, 24));
            icon.addView(new AlverenViews.Icon(getContext(), "play", palette.primary),
                    new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            addView(icon, new LayoutParams(dp(48), dp(48)));

            LinearLayout labels = PenpotUi.column(getContext());
            labels.setPadding(dp(12), 0, dp(8), 0);
            clock = PenpotUi.text(getContext(), "", 17, palette.text, true);
            day = PenpotUi.text(getContext(), "", 13, palette.muted, false);
            labels.addView(clock);
            PenpotUi.gap(labels, 2);
            labels.addView(day);
            addView(labels, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(PenpotUi.text(getContext(), "10 s", 14, palette.muted, true));
            // Children are hidden from accessibility; the row itself acts as the button and
            // carries the spoken description set in bind().
            for (int index = 0; index < getChildCount(); index++) {
                getChildAt(index).setImportantForAccessibility(
                        IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }

        void bind(ManualArchive.Entry entry) {
            ZonedDateTime moment = Instant.ofEpochSecond(entry.captured)
                    .atZone(ZoneId.systemDefault());
            // While loading is incomplete, an entry whose id sorts after catalogue.after by string
            // comparison gets the " · liste précédente" suffix and the warning colour.
            boolean newer = !catalogue.complete()
                    && entry.id.compareTo(catalogue.after) > 0;
            String pending = newer ? " · liste précédente" : "";
            clock.setText(moment.format(timeFormat));
            day.setText(moment.format(dayFormat) + pending);
            day.setTextColor(newer ? palette.warning : palette.muted);
            setContentDescription("Écouter le " + moment.format(dayFormat)
                    + " à " + moment.format(timeFormat) + " · 10 secondes" + pending);
            // Replaced on every bind, so a recycled row plays the entry it now shows.
            setOnClickListener(view -> play(entry));
        }
    }

    /**
     * Day and time are formatted with French names in the device's time zone.
     */
    private final DateTimeFormatter dayFormat = DateTimeFormatter
            .ofPattern("EEE d MMM yyyy", Locale.FRANCE);
    private final DateTimeFormatter timeFormat = DateTimeFormatter
            .ofPattern("HH:mm:ss", Locale.FRANCE);
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public ManualArchive.Entry getItem(int index) { return rows.get(index); }
        // The row id is just its position.
        @Override public long getItemId(int index) { return index; }
        @Override public View getView(int index, View reused, ViewGroup parent) {
            // Only a recycled RecordingRow is reused; anything else gets a new row.
            RecordingRow row = reused instanceof RecordingRow
                    ? (RecordingRow) reused : new RecordingRow();
            row.bind(getItem(index));
            return row;
        }
    };
    private ListView list;
    private List<ManualArchive.Entry> rows = Collections.emptyList();
    /**
     * Kept as one instance so removeCallbacks can cancel exactly what postDelayed queued.
     */
    private final Runnable expireReplay = this::stop;
    private String currentSound = "";
    /**
     * Every 250 ms while a player exists, shows minutes and seconds from the position: 7350 ms
     * gives "00:07 / 00:10". The chain ends when the player is null or a call throws.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            try {
                int ms = player.getCurrentPosition();
                position.setText(String.format(Locale.FRANCE, "%02d:%02d / 00:10",
                        ms / 60_000, (ms / 1_000) % 60));
                ui.postDelayed(this, 250);
            } catch (Exception ignored) {
            }
        }
    };

}
