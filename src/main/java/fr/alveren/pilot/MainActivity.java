/*
 * The app's one main window: the header, a scrolling content area and the four tabs. It keeps one
 * screen number; ScreenRoutes gives the highlighted tab and the back target of each screen. Every
 * screen is built in code with PenpotUi and rebuilt whenever it changes.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background results reach these fields through steps that work or ui.post run on the main thread.
 * Each screen method then rebuilds its views from the fields.
 */
public final class MainActivity extends Activity implements AndroidUpdates.Listener {
    /**
     * The screen number of each tab, in PenpotUi's order; Réglages is screen 4.
     */
    private static final int[] TABS = {0, 1, 2, 4};
    /**
     * Screen numbers for the switch in show. A number without a case, including 4, builds
     * Réglages.
     */
    private static final int ACCOUNT = 6, PHONE = 11, PAIRING = 14, INSTALLATION = 15, GAIN = 16,
            PROCESSING = 17;
    private static final int CONFIRMATIONS = 5, IMPORTED = 23, TREE = 41, SAVE = 42;
    /**
     * Indexed by libraryTab, and passed as the tab argument of CloudReviews.visible.
     */
    private static final String[] LIBRARY_TABS = {"Gardés", "À trier", "Corbeille", "Confirmés"};
    /**
     * One label per installation step, read with InstallationCheck.state(i). There are six, the
     * number confirmed() must reach for the installation to be validated.
     */
    private static final String[] STEPS = {"Connexion", "Micro", "Capture", "Transfert", "Analyse",
            "Décision"};
    /**
     * One worker runs every network and storage task in order; results come back to the main
     * thread through ui.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Appearance.Palette palette;
    private LinearLayout content;
    /**
     * The screen show built last. onSaveInstanceState keeps it across recreation of the activity.
     */
    private int screen;
    /**
     * The signed-in session as SecureSessionStore keeps it, null when signed out.
     */
    private JSONObject session;
    /**
     * The e-mail code login under way. It is restored from its own store, so it survives a
     * restart.
     */
    private LoginAttempt attempt;
    /**
     * Kept so onDestroy can cancel a Google sign-in that is still pending.
     */
    private CancellationSignal google;
    /**
     * The last outcome shown on the current screen; cleared when another screen opens.
     */
    private String message = "";
    /**
     * Finds the paired box on the local network for every later connection.
     */
    private LocalBoxDiscovery discovery;
    /**
     * Open only while the pairing screen shows; show closes it on any move away.
     */
    private BoxFinder finder;
    /**
     * The boxes the pairing search found, by service name, and the one the user picked.
     */
    private final Map<String, String> found = new LinkedHashMap<>();
    /**
     * Stays empty until a found box is tapped. The key field shows only while picked is among the
     * found boxes.
     */
    private String picked = "";
    /**
     * The box as the cloud last reported it, and as it last answered on the local network, with
     * the time of that answer.
     */
    private JSONObject boxStatus, boxLocal;
    /**
     * Wall-clock time of the local answer, or 0 when there is none. It goes with boxLocal into
     * BoxPresentation.home.
     */
    private long boxLocalAt;
    /**
     * The connection a capture in progress is followed on.
     */
    private LocalSdClient capturing;
    /**
     * The installation test under way or last run.
     */
    private ServerInstallationCheck installation;
    /**
     * The history: its filter for the activity's life, the cloud's pages loaded so far, the next
     * page's cursor (null once all are loaded), the extract playing and the event an alert asked
     * to open.
     */
    private final HistoryView.State history = new HistoryView.State();
    private JSONArray remote = new JSONArray(), local = new JSONArray();
    /**
     * An empty cursor means the first page is still to fetch, because json then sends no
     * identifier segment. null means the cloud reported no next page.
     */
    private String nextCursor = "";
    /**
     * historyLoaded turns true with the first page. loadingPage keeps a second fetch from starting
     * while one is under way.
     */
    private boolean historyLoaded, loadingPage;
    /**
     * The history's container on Mes sons, and null whenever that screen is not built.
     */
    private LinearLayout historyHost;
    private MediaPlayer player;
    /**
     * Id of the extract playing or being fetched: an event id, or an imported recording's id. null
     * when nothing plays.
     */
    private String playing;
    /**
     * Event id from an alert. It becomes empty once the day is shown, or once every page is loaded
     * without finding it.
     */
    private String openEvent = "";
    private HistoryExport exporter;
    /**
     * The imported recording the document picker is choosing a place for.
     */
    private String saving = "";
    /**
     * Mes confirmations: the server's rows as last read, the health reply, the tab shown and the
     * last decision, which can be undone.
     */
    private JSONArray library = new JSONArray();
    private JSONObject health;
    /**
     * Starts on 1, À trier.
     */
    private int libraryTab = 1;
    /**
     * The event that the Annuler button undoes, with the journal row its action returned. Empty
     * once undone.
     */
    private String undoId = "";
    private ReviewJournal.Row undoRow;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The palette must exist before any screen is built.
        applyAppearance();
        discovery = new LocalBoxDiscovery(this);
        exporter = new HistoryExport(this);
        // restore runs before the first show, so the stored session decides what each screen
        // offers.
        restore();
        // state is null on a fresh start; a recreated activity returns to its saved screen.
        show(state == null ? 0 : state.getInt("screen"));
        opened(getIntent());
        refreshBox();
        // A stored session first has its token refreshed if SessionRules asks for it, then the
        // current screen is rebuilt.
        if (session != null) work("refresh", () -> { accessToken(); return () -> show(screen); });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current for the new extras.
        setIntent(intent);
        opened(intent);
    }

    /**
     * The extras other screens open this one with.
     */
    private void opened(Intent intent) {
        if (intent.getBooleanExtra("remote_login", false)) show(ACCOUNT);
        String event = CloudPush.event(intent);
        if (!event.isEmpty()) {
            // The alert's event opens Mes sons and waits there. openPending does nothing before
            // the first page is loaded, and morePages calls it again after each page.
            openEvent = event;
            show(1);
            openPending();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases every resource this activity opened. shutdownNow interrupts a task under way,
        // and the isDestroyed check in work drops any step it still posts.
        AndroidUpdates.get(this).detach(this);
        if (google != null) google.cancel();
        if (finder != null) finder.close();
        if (capturing != null) capturing.close();
        exporter.cancel();
        stopPlayer();
        discovery.close();
        io.shutdownNow();
        super.onDestroy();
    }

    /**
     * One unit of background work: it runs on the worker and returns the step to run on the main
     * thread.
     */
    interface Work { Runnable run() throws Exception; }

    /**
     * Runs work on the worker and its returned step on the main thread; a failure becomes the
     * screen's message, in the words ErrorMessages gives for the action.
     */
    private void work(String action, Work work) {
        // The single worker runs tasks in submission order, so a task sees the effects of every
        // task submitted before it.
        io.submit(() -> {
            Runnable next;
            try { next = work.run(); } catch (Exception failure) {
                // A failure keeps the current screen and shows its explanation there.
                next = () -> { message = explain(action, failure); show(screen); };
            }
            Runnable step = next;
            // A step arriving after destruction is dropped rather than touching a dead window.
            ui.post(() -> { if (!isDestroyed()) step.run(); });
        });
    }

    /**
     * A server refusal maps through its status, code and retry delay. A transport failure maps
     * through whether the request may have gone out. Anything else is a local failure.
     */
    static String explain(String action, Exception failure) {
        if (failure instanceof ApiClient.Failure) {
            ApiClient.Failure refused = (ApiClient.Failure) failure;
            return ErrorMessages.forResponse(refused.status, refused.code, action,
                    refused.retryAfterSeconds);
        }
        if (failure instanceof ApiClient.TransportFailure) return ErrorMessages.transport(action,
                ((ApiClient.TransportFailure) failure).requestMayHaveBeenSent);
        return ErrorMessages.localFailure(failure);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only the screen number is kept across recreation. The message, the library tab and the
        // loaded pages start again.
        state.putInt("screen", screen);
    }

    private void applyAppearance() {
        int mask = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The saved mode (system, light or dark) is combined with the system's night flag.
        palette = new Appearance.Palette(Appearance.isDark(appearance(),
                mask == Configuration.UI_MODE_NIGHT_YES));
        // Shares the palette with the custom views, then colours both system bars like the
        // background.
        AlverenViews.appearance(palette);
        getWindow().setStatusBarColor(palette.bg);
        getWindow().setNavigationBarColor(palette.bg);
    }

    private String appearance() {
        return getSharedPreferences("appearance", MODE_PRIVATE).getString("mode", Appearance.SYSTEM);
    }

    private boolean tab(int number) {
        // True for the four tab screens 0, 1, 2 and 4.
        for (int item : TABS) if (item == number) return true;
        return false;
    }

    /**
     * Rebuilds the whole window for the given screen; a tab's own screen has no back button.
     */
    void show(int number) {
        // Computed before screen changes. It is true when Réglages is entered from another screen
        // or on the first build, and false when Réglages is rebuilt in place. So the show(4) in
        // updateChanged does not call opened again.
        boolean opening = number == 4 && (screen != 4 || content == null);
        // The message survives a rebuild of the same screen and the very first build, and is
        // dropped when moving to another screen.
        if (number != screen && content != null) message = "";
        // The pairing search runs only while its screen shows.
        if (number != PAIRING && finder != null) {
            finder.close();
            finder = null;
        }
        screen = number;
        LinearLayout root = PenpotUi.column(this);
        root.setBackgroundColor(palette.bg);
        // On a tab screen the back action is null, so the header has no back button.
        root.addView(PenpotUi.header(this, palette, tab(screen) ? null
                : () -> show(ScreenRoutes.parent(screen))));
        ScrollView scroll = new ScrollView(this);
        content = PenpotUi.column(this);
        int pad = PenpotUi.dp(this, 16);
        content.setPadding(pad, pad / 2, pad, pad);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        int navigation = ScreenRoutes.navigation(screen);
        // The navigation index comes from ScreenRoutes. Réglages, screen 4, sits at index 3 of
        // TABS, so its 4 is mapped to 3 for the highlight.
        root.addView(PenpotUi.navigation(this, palette, navigation == 4 ? 3 : navigation,
                index -> {
                    // A tab tap rebuilds first, then refreshes. Accueil and Ma box ask for the
                    // box's state again, and Mes sons synchronises the phone's deliveries.
                    show(TABS[index]);
                    if (TABS[index] == 0 || TABS[index] == 2) refreshBox();
                    if (TABS[index] == 1) syncPhone();
                }));
        setContentView(root);
        // Screen 4, and any number without a case, fall through to settings.
        switch (screen) {
            case 0: home(); break;
            case 1: sounds(); break;
            case 2: box(); break;
            case ACCOUNT: account(); break;
            case PAIRING: pairing(); break;
            case GAIN: gains(); break;
            case PROCESSING: processing(); break;
            case PHONE: phone(); break;
            case INSTALLATION: installation(); break;
            case IMPORTED: imported(); break;
            case CONFIRMATIONS: confirmations(); break;
            default: settings();
        }
        // The message goes last, below the screen's own content.
        if (!message.isEmpty()) line(message);
        // AndroidUpdates is told only when Réglages is entered, not when it is rebuilt in place.
        if (opening) AndroidUpdates.get(this).opened(this, this);
    }

    /**
     * Back from another app or a system screen, Réglages follows the update again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only when Réglages is still the screen showing.
        if (screen == 4) AndroidUpdates.get(this).opened(this, this);
    }

    @Override
    protected void onStop() {
        AndroidUpdates.get(this).onStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 73 goes to AndroidUpdates whatever its result.
        if (request == 73) AndroidUpdates.get(this).permissionReturned();
        // The card and save results need RESULT_OK and a document; the exporter receives every
        // result.
        if (result == RESULT_OK && data != null && data.getData() != null) {
            if (request == TREE) importCard(data.getData());
            // saving holds the recording chosen before the picker opened.
            if (request == SAVE) save(saving, data.getData());
        }
        exporter.onActivityResult(request, result, data);
    }

    @Override
    public void updateChanged() {
        // Rebuilds Réglages only when it is showing.
        if (screen == 4 && !isDestroyed()) show(4);
    }

    @Override
    public void onBackPressed() {
        // On a tab screen, back leaves the activity; on any other screen it walks to the parent
        // screen.
        if (tab(screen)) super.onBackPressed();
        else show(ScreenRoutes.parent(screen));
    }

    private void title(String value) {
        content.addView(PenpotUi.text(this, value, 24, palette.text, true));
        PenpotUi.gap(content, 16);
    }

    private void line(String value) {
        if (value.isEmpty()) return;
        content.addView(PenpotUi.text(this, value, 14, palette.muted, false));
        PenpotUi.gap(content, 12);
    }

    private void home() {
        View brand = new AlverenViews.BrandMark(this);
        content.addView(brand, new LinearLayout.LayoutParams(PenpotUi.dp(this, 68),
                PenpotUi.dp(this, 50)));
        PenpotUi.gap(content, 16);
        title("Accueil");
        boxState();
    }

    /**
     * The box's picture, name, state and card, from the last reports; without a pairing or a
     * session the texts BoxPresentation gives for a missing status show.
     */
    private void boxState() {
        content.addView(new PenpotUi.BoxDrawing(this, palette), new LinearLayout.LayoutParams(
                PenpotUi.dp(this, 72), PenpotUi.dp(this, 100)));
        PenpotUi.gap(content, 12);
        // The config is read only for its device id and closed at once. No pairing gives an empty
        // id.
        LocalPhoneConfig config = paired();
        String device = config == null ? "" : config.device;
        if (config != null) config.close();
        BoxPresentation.State state = BoxPresentation.home(device, boxStatus, boxLocal, boxLocalAt,
                System.currentTimeMillis());
        line(DeviceRules.name(boxStatus == null ? "" : boxStatus.optString("name")));
        content.addView(PenpotUi.text(this, state.title, 18, palette.text, true));
        PenpotUi.gap(content, 6);
        line(state.description);
        // The storage line appears only after the box has answered on the local network.
        if (boxLocal != null) line(BoxPresentation.storage(boxLocal.optString("storage")));
    }

    /**
     * Asks the cloud and the box itself for the paired box's state, each when it can; a failure
     * leaves that report empty.
     */
    private void refreshBox() {
        // Without a pairing there is nothing to ask.
        LocalPhoneConfig config = paired();
        if (config == null) return;
        String device = config.device;
        config.close();
        // Whether a session exists is captured on the main thread; the cloud is asked only if it
        // does.
        boolean signed = session != null;
        io.submit(() -> {
            // Inside the task, local shadows the history field of the same name. A report that
            // fails stays null and replaces the previous one.
            JSONObject status = null, local = null;
            long at = 0;
            try { if (signed) status = ApiClient.json("device", device, "GET", accessToken(), null); }
            catch (Exception unavailable) { status = null; }
            try (LocalSdClient box = pairedClient()) {
                local = box.status();
                at = System.currentTimeMillis();
            } catch (Exception unreachable) { local = null; }
            // Final copies so the main-thread lambda can capture them.
            JSONObject cloud = status, seen = local;
            long seenAt = at;
            ui.post(() -> {
                boxStatus = cloud;
                boxLocal = seen;
                boxLocalAt = seenAt;
                // Only the screens that show the box's state are rebuilt.
                if (!isDestroyed() && (screen == 0 || screen == 2 || screen == GAIN
                        || screen == PROCESSING)) show(screen);
            });
        });
    }

    private void sounds() {
        title("Mes sons");
        content.addView(PenpotUi.action(this, palette, "sd", "Vos sons à distance",
                "Carte SD de la box · accès par Internet",
                () -> startActivity(new Intent(this, RemoteSdActivity.class))));
        content.addView(PenpotUi.action(this, palette, "check", "Mes confirmations",
                "Garder, ignorer ou jeter vos extraits", () -> { show(CONFIRMATIONS); loadLibrary(); }));
        content.addView(PenpotUi.action(this, palette, "import", "Importer une carte SD",
                "Dossier d’une carte retirée de la box", () -> startActivityForResult(
                        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), TREE)));
        content.addView(PenpotUi.action(this, palette, "import", "Importer depuis la box",
                "Par le Wi-Fi, la box en mode manuel", this::importBox));
        content.addView(PenpotUi.action(this, palette, "music", "Mes enregistrements importés",
                "Écouter, annoter, enregistrer", () -> show(IMPORTED)));
        content.addView(PenpotUi.action(this, palette, "radio", "Analyse sur le téléphone",
                "Journal et extraits gardés par ce téléphone",
                () -> startActivity(new Intent(this, LocalPhoneActivity.class))));
        // Reset first, so playback updates find no host unless the history is built further down.
        historyHost = null;
        if (session == null) {
            line("Connectez-vous pour retrouver l’historique de vos sons.");
            return;
        }
        content.addView(PenpotUi.action(this, palette, "export", "Mes liens d’écoute",
                "Révoquer un lien partagé", () -> work("history", () -> {
                    String token = accessToken();
                    return () -> exporter.manage(token);
                })));
        content.addView(PenpotUi.action(this, palette, "refresh", "Synchroniser le téléphone",
                "Extraits livrés sur ce téléphone", this::syncPhone));
        historyHost = PenpotUi.column(this);
        content.addView(historyHost);
        // The phone-delivered rows go first and the cloud's pages last, with an empty array
        // between them.
        JSONArray rows = HistoryRows.merge(local, new JSONArray(), remote);
        // The button for more pages appears only after the first page, and only while a next
        // cursor exists.
        HistoryView.render(historyHost, palette, history, rows, this::play, selected -> work(
                "history", () -> {
                    String token = accessToken();
                    return () -> exporter.show(history.periodLabel(), selected, token, this::audio);
                }),
                historyLoaded && nextCursor != null ? this::morePages : null, playing);
        // The first visit starts loading the first page.
        if (!historyLoaded) morePages();
    }

    /**
     * Fetches the next page of the cloud's events, normalised by NativeCore "page".
     */
    private void morePages() {
        // Returns while a page is loading, and once every page is in.
        if (loadingPage || nextCursor == null) return;
        loadingPage = true;
        // Captured so the task asks for the page this call saw.
        String cursor = nextCursor;
        work("events", () -> {
            JSONObject page;
            try {
                page = new JSONObject(NativeCore.call("page", ApiClient.json("events", cursor,
                        "GET", accessToken(), null).toString()));
            } finally {
                // Posted from finally, so the flag clears on the main thread whether or not the
                // fetch fails. It is queued before the page's own step.
                ui.post(() -> loadingPage = false);
            }
            return () -> {
                JSONArray events = page.optJSONArray("events");
                for (int i = 0; events != null && i < events.length(); i++) remote.put(events.opt(i));
                // A JSON null next_cursor ends paging.
                nextCursor = page.isNull("next_cursor") ? null : page.optString("next_cursor");
                historyLoaded = true;
                // The history is rebuilt only if Mes sons is showing.
                if (screen == 1) show(1);
                openPending();
            };
        });
    }

    /**
     * Opens the history on the day of the event an alert named, loading earlier pages until it
     * comes.
     */
    private void openPending() {
        // Does nothing without a pending event or before the first page; morePages calls back here
        // after each page.
        if (openEvent.isEmpty() || !historyLoaded) return;
        for (int i = 0; i < remote.length(); i++) {
            JSONObject row = remote.optJSONObject(i);
            if (row == null || !openEvent.equals(row.optString("event_id"))) continue;
            // The history jumps to the day the event started, in the phone's time zone.
            history.day(Instant.parse(row.optString("started_at")).atZone(ZoneId.systemDefault())
                    .toLocalDate());
            openEvent = "";
            if (screen == 1) show(1);
            return;
        }
        // When the event is not found, the next page is fetched and its step calls back here. This
        // repeats until the event appears or the pages run out. Example: an event on the third
        // page is found after two more fetches.
        if (nextCursor != null) morePages();
        else openEvent = "";
    }

    private JSONObject row(String id) {
        // Phone rows are searched before cloud rows, so a delivered copy wins when both hold the
        // same id.
        for (JSONArray rows : new JSONArray[] {local, remote}) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && id.equals(row.optString("event_id"))) return row;
            }
        }
        return null;
    }

    /**
     * The phone's store of delivered extracts for the signed-in account, strict to the kept sound
     * groups.
     */
    private DeliverySyncClient deliveries(String token) throws Exception {
        // Delivered extracts live under the no-backup files directory, and the store only keeps
        // groups in the current selection.
        return new DeliverySyncClient(new PhoneArchive(new File(getNoBackupFilesDir(), "deliveries"),
                LocalPhoneConfig.directorySync()), DeliverySyncClient.authenticated(token))
                .strict(() -> LocalPhoneConfig.selection(this));
    }

    /**
     * Downloads the extracts the cloud delivers to the phone, acknowledges them and shows the
     * outcome; the history's local rows follow.
     */
    private void syncPhone() {
        // Without a session there is nothing to sync, and no message is shown.
        if (session == null) return;
        // The user id is read on the main thread before the task starts.
        String owner = session.optString("user");
        work("delivery_sync", () -> {
            DeliverySyncClient client = deliveries(accessToken());
            DeliverySyncClient.Outcome outcome;
            try {
                outcome = client.reconcile(owner, 20);
            } catch (ApiClient.Failure refused) {
                // An expired sign-in (401) opens Mon compte instead of showing an error.
                if (refused.status == 401) return () -> show(ACCOUNT);
                throw refused;
            }
            JSONArray rows = client.localEvents(owner);
            // Example: 3 saved, 3 acknowledged and one error x read "Téléphone synchronisé · 3
            // extrait(s) enregistré(s), 3 confirmé(s) · 1 erreur(s) : x".
            String words = "Téléphone synchronisé · " + outcome.saved + " extrait(s) enregistré(s), "
                    + outcome.acknowledged + " confirmé(s)" + (outcome.errors.isEmpty() ? ""
                    : " · " + outcome.errors.size() + " erreur(s) : " + String.join(", ", outcome.errors));
            return () -> {
                // The delivered rows replace the history's local rows; the cloud pages are kept.
                local = rows;
                message = words;
                if (screen == 1) show(1);
            };
        });
    }

    /**
     * Reads one extract's audio where it is kept and checks it: the box's card through the
     * cloud, or the cloud's copy.
     */
    byte[] audio(JSONObject row) throws Exception {
        // A delivered copy is read from the phone and checked against its receipt's hash.
        if (row.optBoolean("local_audio")) {
            PhoneArchive.Record record = new PhoneArchive(new File(getNoBackupFilesDir(), "deliveries"),
                    LocalPhoneConfig.directorySync()).read(session.optString("user"), row.getString("event_id"));
            byte[] wav = Files.readAllBytes(record.audio.toPath());
            if (!PhoneArchive.sha(wav).equals(record.receipt.audioSha)) throw new IOException("local_clip_integrity");
            return wav;
        }
        String token = accessToken();
        // Clips kept on the box's card are fetched through HistoryExport.
        if ("box_sd".equals(row.optString("audio_location"))) return HistoryExport.remoteAudio(token, row);
        // The cloud copy is capped at 320_044 bytes. It must match the row's SHA-256, and
        // wavDuration must return exactly 10_000.
        byte[] wav = ApiClient.request("sync_audio", row.getString("event_id"), "GET", token, null,
                "audio/wav", "", 320_044);
        if (!PhoneArchive.sha(wav).equals(row.optString("audio_sha256"))
                || EpisodeRules.wavDuration(wav) != 10_000) throw new IOException("sync_audio_integrity");
        return wav;
    }

    private void play(String id) {
        JSONObject row = row(id);
        // Tapping the extract already playing, or one no longer in the rows, stops playback.
        if (id.equals(playing) || row == null) {
            stopPlayer();
            return;
        }
        stopPlayer();
        // playing is set before the fetch, so a later tap can take over from this one.
        playing = id;
        HistoryView.updatePlayback(historyHost, id, true);
        work("audio", () -> {
            byte[] wav;
            try { wav = audio(row); } catch (Exception failure) {
                // The player is stopped on the main thread, and the rethrown failure becomes the
                // message through work.
                ui.post(this::stopPlayer);
                throw failure;
            }
            // If another extract was chosen while this one loaded, this one's audio is dropped.
            return () -> { if (id.equals(playing)) startPlayer(wav); };
        });
    }

    /**
     * Plays the extract from memory.
     */
    private void startPlayer(byte[] wav) {
        // Expects stopPlayer to have run first. The bytes play straight from memory, without a
        // temporary file.
        player = new MediaPlayer();
        try {
            player.setDataSource(new MediaDataSource() {
                @Override public long getSize() { return wav.length; }
                @Override public int readAt(long at, byte[] out, int offset, int size) {
                    // A read outside the data returns -1, the end-of-data value.
                    if (at < 0 || at >= wav.length) return -1;
                    // Example: with 100 bytes, a request for 32 bytes at 90 copies 10 and returns
                    // 10.
                    int read = Math.min(size, (int) (wav.length - at));
                    System.arraycopy(wav, (int) at, out, offset, read);
                    return read;
                }
                @Override public void close() {}
            });
            // Playback starts once the player is prepared, and completion releases it.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(done -> stopPlayer());
            player.prepareAsync();
            HistoryView.updatePlayback(historyHost, playing, false);
        } catch (Exception failure) {
            stopPlayer();
            message = ErrorMessages.localFailure(failure);
            show(screen);
        }
    }

    private void stopPlayer() {
        if (player != null) player.release();
        player = null;
        // Also clears the history's playback marker.
        playing = null;
        HistoryView.updatePlayback(historyHost, null, false);
    }

    private void box() {
        title("Ma box");
        LocalPhoneConfig config = paired();
        line(config == null ? "Aucune box associée." : "Box associée : " + config.device);
        // Closed at once. Its device id is a plain string, which the actions below still use.
        if (config != null) config.close();
        content.addView(PenpotUi.action(this, palette, "wifi", config == null ? "Associer une box"
                : "Associer une autre box", "Sur le même réseau Wi-Fi", () -> show(PAIRING)));
        // The box's state and controls need a pairing.
        if (config == null) return;
        boxState();
        long now = System.currentTimeMillis();
        BoxPresentation.State state = BoxPresentation.home(config.device, boxStatus, boxLocal,
                boxLocalAt, now);
        JSONObject desired = boxStatus == null ? null : boxStatus.optJSONObject("desired");
        // Activation is offered when BoxPresentation allows it and DeviceRules lets listening
        // start. Otherwise Arrêter shows if the cloud's desired state asks for monitoring. In any
        // other case neither button shows.
        if (BoxPresentation.mayActivate(boxStatus, now)
                && DeviceRules.mayStart(state.listening, false, false, 0, 0)) {
            content.addView(PenpotUi.action(this, palette, "mic", "Activer l’écoute", "",
                    () -> monitoring(config.device, true)));
        } else if (desired != null && desired.optBoolean("requested_monitoring")) {
            content.addView(PenpotUi.action(this, palette, "pause", "Arrêter l’écoute", "",
                    () -> monitoring(config.device, false)));
        }
        // The local controls need an answer from the box on the local network.
        if (boxLocal == null) return;
        // The recording flag is read when the screen is built, and the tap acts on that reading;
        // refreshBox then updates it.
        boolean recording = boxLocal.optBoolean("recording");
        content.addView(PenpotUi.action(this, palette, recording ? "pause" : "play",
                recording ? "Arrêter" : "Démarrer", "Enregistrement sur la box", () -> local(box -> {
                    if (recording) box.stop(); else box.start(3_600);
                })));
        content.addView(PenpotUi.action(this, palette, "check", "Tester l’installation",
                "Deux minutes, de la capture à la décision", () -> {
                    // A new check replaces the previous one. It gets both the wall clock and the
                    // elapsed-time clock.
                    installation = new ServerInstallationCheck(System.currentTimeMillis(),
                            SystemClock.elapsedRealtime(), config.device);
                    show(INSTALLATION);
                    observeInstallation();
                }));
        content.addView(PenpotUi.action(this, palette, "mic", "Enregistrer un extrait",
                "Dix secondes, avec le niveau en direct", this::capture));
        // gain_deci is in tenths: 125 shows as 12.5 dB.
        content.addView(PenpotUi.action(this, palette, "filter", "Gain du micro",
                boxLocal.optInt("gain_deci") / 10.0 + " dB", () -> show(GAIN)));
        content.addView(PenpotUi.action(this, palette, "cloud", "Traitement des sons",
                processingLabel(boxLocal.optString("processing")), () -> show(PROCESSING)));
    }

    /**
     * Feeds the cloud's view of the test to the check every second and a half until it ends.
     */
    private void observeInstallation() {
        // The check is captured, so this loop follows the test it started even if a new test
        // replaces installation.
        ServerInstallationCheck check = installation;
        // Polling ends once the check stops running.
        if (check == null || !check.steps.running()) return;
        work("installation", () -> {
            JSONObject reply = ApiClient.json("installation", check.steps.device, "GET", accessToken(), null);
            return () -> {
                // A reply without events counts as an empty list.
                JSONArray events = reply.optJSONArray("events");
                check.observe(System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                        reply.optJSONObject("status"), events == null ? new JSONArray() : events);
                if (screen == INSTALLATION) show(INSTALLATION);
                // The next poll comes 1_500 ms after this reply, and only while the check is
                // running.
                if (check.steps.running()) ui.postDelayed(this::observeInstallation, 1_500);
            };
        });
    }

    private void installation() {
        title("Tester l’installation");
        if (installation == null) return;
        InstallationCheck steps = installation.steps;
        // Indexed by InstallationCheck.state. Only state 1 is shown green and state 0 muted; the
        // others use the danger colour.
        String[] states = {"en attente", "validé", "non validé", "échoué"};
        for (int i = 0; i < STEPS.length; i++) {
            int state = steps.state(i);
            content.addView(PenpotUi.text(this, STEPS[i] + " · " + states[state], 16,
                    state == 1 ? palette.success : state == 0 ? palette.muted : palette.danger, true));
            PenpotUi.gap(content, 8);
        }
        // Six confirmed steps means every step in STEPS passed. Otherwise the line shows the
        // check's own error first, then the step's failure, then a generic text.
        if (steps.running()) line("Test en cours · faites un bruit près de la box ou enregistrez un extrait.");
        else if (steps.confirmed() == 6) line("Installation validée : la box capte, transmet et analyse vos sons.");
        else line(!installation.error.isEmpty() ? installation.error : !steps.failure.isEmpty()
                ? steps.failure : "Test terminé sans valider toutes les étapes.");
    }

    private static String processingLabel(String processing) {
        // Unknown or empty values, like cloud_ai, read as the cloud.
        switch (processing) {
            case "local_manual": return "Manuel";
            case "local_phone": return "Sur le téléphone";
            default: return "Dans le cloud";
        }
    }

    interface BoxWork { void run(LocalSdClient box) throws Exception; }

    /**
     * Runs one command on the paired box, then reads its state again.
     */
    private void local(BoxWork command) {
        work("local", () -> {
            // The connection closes before refreshBox runs, and refreshBox submits a task of its
            // own.
            try (LocalSdClient box = pairedClient()) { command.run(box); }
            return this::refreshBox;
        });
    }

    /**
     * Reads the state again before sending: the request goes only while the consent the user saw
     * still holds.
     */
    private void monitoring(String device, boolean on) {
        // The status the user saw when tapping, compared on the worker with a fresh one.
        JSONObject before = boxStatus;
        work("device", () -> {
            String token = accessToken();
            JSONObject after = ApiClient.json("device", device, "GET", token, null);
            // Only turning listening on needs the consent check; a request to stop is always sent.
            if (on && !BoxPresentation.sameConsent(before, after, System.currentTimeMillis())) {
                return () -> { boxStatus = after; message = "L’état de la box a changé. "
                        + "Vérifiez-le avant d’activer l’écoute."; show(screen); };
            }
            // The PUT carries the revision just read from the fresh desired state.
            JSONObject sent = ApiClient.json("device", device, "PUT", token, new JSONObject()
                    .put("requested_monitoring", on).put("monitoring", on)
                    .put("revision", after.getJSONObject("desired").getLong("revision")));
            // The PUT's reply becomes the cloud status at once, and a full refresh follows.
            return () -> { boxStatus = sent; show(screen); refreshBox(); };
        });
    }

    private void capture() {
        work("local", () -> {
            // Not in try-with-resources: on success the connection stays open for CaptureProgress.
            LocalSdClient box = pairedClient();
            try {
                box.captureNow();
                JSONObject status = box.status();
                return () -> {
                    // An earlier capture's connection is closed before this one takes its place.
                    if (capturing != null) capturing.close();
                    capturing = box;
                    new CaptureProgress(this, palette.text, palette.muted, palette.surface)
                            .start(box, status);
                };
            } catch (Exception refused) {
                box.close();
                throw refused;
            }
        });
    }

    /**
     * Phone-mode settings: the switch, the sound groups to keep, where they are kept, review
     * copies, and whether alerts can show.
     */
    private void phone() {
        title("Analyse sur le téléphone");
        SharedPreferences preferences = LocalPhoneConfig.preferences(this);
        boolean on = LocalPhoneService.enabled(this);
        content.addView(PenpotUi.action(this, palette, "radio", on ? "Désactiver l’analyse"
                : "Activer l’analyse", on ? "Activée" : "Désactivée", () -> phoneMode(!on)));
        line(LocalSoundAlerts.status(this));
        line("Sons à garder");
        Set<String> selection = LocalPhoneConfig.selection(this);
        for (int i = 0; i < SoundGroups.IDS.length; i++) {
            String group = SoundGroups.IDS[i];
            content.addView(PenpotUi.action(this, palette, SoundGroups.ICONS[i], SoundGroups.LABELS[i],
                    selection.contains(group) ? "Gardé" : "Écarté", () -> {
                        // The toggle works on a copy that keeps the shown order. remove returns
                        // false for an absent group, which is then added. Example: {a, b} tapped
                        // on b gives {a}, and tapped on c gives {a, b, c}.
                        Set<String> next = new LinkedHashSet<>(selection);
                        if (!next.remove(group)) next.add(group);
                        select(next);
                    }));
        }
        line("Conservation");
        // Shows the effective destination; tapping this row does nothing.
        content.addView(PenpotUi.action(this, palette, StorageDestinations.icon(this),
                StorageDestinations.label(this), StorageDestinations.shortLabel(this), () -> { }));
        String[] destinations = {StorageDestinations.AUTO, StorageDestinations.PHONE,
                StorageDestinations.SD, StorageDestinations.BOX_SD};
        String[] labels = {"Automatique", "Ce téléphone", "Carte SD du téléphone", "Carte SD de la box"};
        for (int i = 0; i < destinations.length; i++) {
            String destination = destinations[i];
            content.addView(PenpotUi.action(this, palette, "storage", labels[i],
                    destination.equals(StorageDestinations.selected(this)) ? "Choisi" : "",
                    () -> work("storage", () -> {
                        // Choosing a destination runs on the worker, then rebuilds the phone
                        // screen.
                        StorageDestinations.choose(this, destination);
                        return () -> show(PHONE);
                    })));
        }
        boolean review = preferences.getBoolean("review_copies", false);
        content.addView(PenpotUi.action(this, palette, "filter", "Garder les extraits à vérifier",
                review ? "Oui" : "Non", () -> {
                    // apply updates the preferences in memory at once, so the rebuild already
                    // reads the new value.
                    preferences.edit().putBoolean("review_copies", !review).apply();
                    show(PHONE);
                }));
    }

    /**
     * Turns phone-mode processing on (the box in phone mode, the service started) or off.
     */
    private void phoneMode(boolean on) {
        // commit writes before returning, so the service and any later read see the new setting.
        // The processing mode follows: phone or cloud.
        LocalPhoneConfig.preferences(this).edit().putBoolean("sync_enabled", on).commit();
        getSharedPreferences("processing", MODE_PRIVATE).edit()
                .putString("mode", on ? "phone" : "cloud").commit();
        if (!on) {
            // Turning the mode off needs no box call; the service is simply stopped.
            stopService(new Intent(this, LocalPhoneService.class));
            show(PHONE);
            return;
        }
        work("local", () -> {
            // The box is switched to phone mode first, and the service is launched only after that
            // succeeds.
            try (LocalSdClient box = pairedClient()) { box.phoneMode(); }
            return () -> { LocalPhoneService.launch(this, "start"); show(PHONE); };
        });
    }

    /**
     * Keeps the new sound groups, then drops the kept clips and journal decisions outside them.
     */
    private void select(Set<String> selection) {
        // A selection that SoundGroups.valid rejects is ignored without a message.
        if (!SoundGroups.valid(selection)) return;
        LocalPhoneConfig.preferences(this).edit().putStringSet("selection", selection).commit();
        // Rebuilt at once, so the toggle shows before pruning finishes.
        show(PHONE);
        JSONObject signed = session;
        work("local", () -> {
            // With a session, delivered extracts outside the new groups are pruned first.
            if (signed != null) deliveries(signed.optString("access_token")).pruneLocal(signed.optString("user"));
            try (LocalPhoneConfig config = LocalPhoneConfig.load(this)) {
                // Without a pairing, only the delivered store is pruned.
                if (config == null) return () -> { };
                long[] pruned = LocalPhoneSync.prune(LocalPhoneConfig.archive(this, config.device), selection);
                PipelineJournal.selectionApplied(this, config.device, selection);
                // pruned[0] is the count shown to the user.
                return () -> { message = pruned[0] + " extrait(s) retiré(s)"; show(PHONE); };
            }
        });
    }

    // ---- Mes confirmations ----

    private ReviewJournal journal() throws Exception {
        // A per-user journal under the no-backup directory. It needs a session, because
        // session.optString is called on it.
        return new ReviewJournal(new File(getNoBackupFilesDir(), "reviews"), session.optString("user"),
                LocalPhoneConfig.directorySync());
    }

    private LibraryActions actions() throws Exception {
        return new LibraryActions(new File(getNoBackupFilesDir(), "library"), session.optString("user"),
                LocalPhoneConfig.directorySync());
    }

    private ServerSelection.Mode mode(ReviewJournal journal) throws Exception {
        // The mode comes from the last health reply and the mode the journal has cached.
        return ServerSelection.negotiate(health, ServerSelection.cached(journal));
    }

    /**
     * The server's rows and the phone's, as the review journal and the pending library actions
     * see them.
     */
    private JSONArray libraryRows(ReviewJournal journal) throws Exception {
        Set<String> selection = LocalPhoneConfig.selection(this);
        // Three passes. The server rows are merged with the phone rows, then projected through the
        // journal and the selection, then the pending library actions are laid on top. health !=
        // null tells both passes whether the server's health is known.
        return LibraryActions.project(CloudReviews.project(CloudReviews.mergeLocal(library, local),
                selection, health != null, journal, mode(journal), journal.profileRevision()),
                actions().pending(), selection, health != null);
    }

    /**
     * Reads the server's health and every page of its events, then sends what waits.
     */
    private void loadLibrary() {
        if (session == null) return;
        work("review", () -> {
            String token = accessToken();
            JSONObject read = ApiClient.json("health", "", "GET", token, null);
            JSONArray rows = new JSONArray();
            String cursor = "";
            // The first request has an empty cursor. At most 20 pages are read, and a null
            // next_cursor stops sooner.
            for (int pages = 0; cursor != null && pages < 20; pages++) {
                JSONObject page = new JSONObject(NativeCore.call("page",
                        ApiClient.json("events", cursor, "GET", token, null).toString()));
                JSONArray events = page.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) rows.put(events.get(i));
                cursor = page.isNull("next_cursor") ? null : page.getString("next_cursor");
            }
            ReviewJournal journal = journal();
            // The pause the server reports and the negotiated mode are written to the journal
            // before the screen uses them.
            ServerSelection.observePause(read, journal);
            journal.selectionMode(ServerSelection.negotiate(read, ServerSelection.cached(journal)).name());
            // health and rows are set on the main thread before the rebuild, and then the waiting
            // decisions are sent.
            return () -> { health = read; library = rows; show(screen); sendDecisions(); };
        });
    }

    /**
     * Sends the decisions the journal holds, one after another, until none waits or the server
     * pauses them.
     */
    private void sendDecisions() {
        work("review", () -> {
            String token = accessToken();
            ReviewJournal journal = journal();
            // Adapts ApiClient to the exchange: 409 becomes Conflict, the two blocking codes
            // become Blocked, and any other failure passes through.
            CloudReviews.Network network = new CloudReviews.Network() {
                @Override public JSONObject review(String event, String status, long revision,
                                                   boolean force) throws Exception {
                    try {
                        return ApiClient.json("review", event, "POST", token, new JSONObject()
                                .put("status", status).put("revision", revision).put("force", force));
                    } catch (ApiClient.Failure refused) {
                        if (refused.status == 409) throw new CloudReviews.Conflict();
                        if (refused.code.equals("review_client_upgrade_required")
                                || refused.code.equals("review_writes_paused")) throw new CloudReviews.Blocked(refused.code);
                        throw refused;
                    }
                }
                @Override public JSONObject read(String event) throws Exception {
                    return ApiClient.json("review", event, "GET", token, null);
                }
            };
            JSONArray rows = libraryRows(journal);
            // next is asked again after each exchange, once the result is applied to the journal,
            // so the next request is chosen with that result known.
            for (ReviewExchange.Request request; (request = ReviewExchange.next(rows, journal, mode(journal))) != null; ) {
                ReviewExchange.apply(request, ReviewExchange.exchange(request, network), journal);
                // A request whose row is still dirty while no pause is recorded ends this pass.
                if (journal.get(request.id).dirty && journal.reviewPause().isEmpty()) break;
            }
            // Rebuilds whatever screen is showing.
            return () -> show(screen);
        });
    }

    private void confirmations() {
        title("Mes confirmations");
        // Without health the library has not loaded yet.
        if (session == null || health == null) {
            line(session == null ? "Connectez-vous pour trier vos extraits." : "Chargement…");
            return;
        }
        try {
            ReviewJournal journal = journal();
            ServerSelection.Mode mode = mode(journal);
            JSONArray rows = libraryRows(journal);
            int[] counts = new int[LIBRARY_TABS.length];
            for (int i = 0; i < rows.length(); i++) {
                // A row counts in every tab where it is visible, so the counts need not add up to
                // the number of rows.
                for (int tab = 0; tab < counts.length; tab++) if (CloudReviews.visible(rows.getJSONObject(i), tab)) counts[tab]++;
            }
            LinearLayout tabs = new LinearLayout(this);
            for (int tab = 0; tab < LIBRARY_TABS.length; tab++) {
                int chosen = tab;
                TextView label = PenpotUi.text(this, LIBRARY_TABS[tab] + " (" + counts[tab] + ")", 13,
                        tab == libraryTab ? palette.primary : palette.muted, tab == libraryTab);
                // The content description leaves out the count.
                label.setContentDescription(LIBRARY_TABS[tab]);
                label.setSelected(tab == libraryTab);
                label.setPadding(0, PenpotUi.dp(this, 8), PenpotUi.dp(this, 12), PenpotUi.dp(this, 8));
                label.setOnClickListener(v -> { libraryTab = chosen; show(screen); });
                tabs.addView(label);
            }
            content.addView(tabs);
            line(CloudReviews.pendingCount(rows, journal, mode) + " décision(s) à envoyer · "
                    + CloudReviews.retryCount(rows) + " en attente du serveur");
            // A pause recorded in the journal is shown with its message. Resending is offered only
            // when the health reply allows it.
            String pause = journal.reviewPause();
            if (!pause.isEmpty()) {
                line(ErrorMessages.forResponse(0, pause, "review"));
                if (ServerSelection.resumeAllowed(health)) content.addView(PenpotUi.action(this, palette,
                        "refresh", "Réessayer l’envoi", "", () -> work("review", () -> {
                            // The pause is cleared on the worker, and sending resumes afterwards.
                            journal().reviewPause("");
                            return this::sendDecisions;
                        })));
            }
            // Undo passes a null status, and decide then ignores the revision.
            if (!undoId.isEmpty()) content.addView(PenpotUi.action(this, palette, "back", "Annuler",
                    "La dernière décision", () -> decide(undoId, null, 0)));
            DateTimeFormatter format = DateTimeFormatter
                    .ofPattern("d MMM · HH:mm:ss", Locale.FRANCE);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!CloudReviews.visible(row, libraryTab)) continue;
                String id = row.getString("event_id");
                // The revision seen now travels with the decision.
                long revision = row.optLong("review_revision");
                String kind = HistoryIndex.kind(row).label;
                String when = Instant.parse(row.getString("started_at")).atZone(ZoneId.systemDefault()).format(format);
                LinearLayout card = PenpotUi.column(this);
                card.setBackground(PenpotUi.surface(this, palette.surface, 20));
                int pad = PenpotUi.dp(this, 14);
                card.setPadding(pad, pad, pad, pad);
                card.addView(PenpotUi.text(this, kind, 16, palette.text, true));
                card.addView(PenpotUi.text(this, when, 13, palette.muted, false));
                LinearLayout choices = new LinearLayout(this);
                for (String[] choice : new String[][] {{"Garder", "kept"}, {"Ignorer", "ignored"}}) {
                    TextView button = PenpotUi.text(this, choice[0], 14, palette.primary, true);
                    button.setPadding(0, pad / 2, pad * 2, 0);
                    button.setContentDescription(choice[0] + " · " + kind + " · " + when);
                    // Each button sends its own status, kept or ignored.
                    button.setOnClickListener(v -> decide(id, choice[1], revision));
                    choices.addView(button);
                }
                card.addView(choices);
                // Swiping the card puts the extract in the trash.
                content.addView(new SwipeSoundRow(this, card, kind + " · " + when, () -> trash(id), tracking -> { }));
                PenpotUi.gap(content, 8);
            }
        } catch (Exception failure) {
            // A failure reading the journal or the rows replaces the list with its message.
            line(ErrorMessages.localFailure(failure));
        }
    }

    /**
     * Records the user's decision on revision and sends it; null undoes the last one, on the
     * revision the journal's row holds now, which the decision's sending may have moved.
     */
    private void decide(String id, String status, long revision) {
        try {
            ReviewJournal journal = journal();
            if (status == null) {
                journal.undo(id, undoRow, journal.get(id).remoteRevision);
                undoId = "";
            } else {
                // kept is recorded as manual_keep and ignored as manual_ignore. The returned row
                // is what an undo restores.
                undoRow = journal.action(id, status, status.equals("kept") ? "manual_keep" : "manual_ignore", revision);
                undoId = id;
            }
        } catch (Exception failure) {
            message = ErrorMessages.localFailure(failure);
        }
        // The screen shows the decision locally before it is sent.
        show(screen);
        sendDecisions();
    }

    /**
     * Puts one extract in the trash: the action is kept until the server's receipt completes it.
     */
    private void trash(String id) {
        try {
            LibraryActions actions = actions();
            LibraryActions.Operation operation = new LibraryActions.Operation("trash", "ids",
                    Collections.singletonList(id));
            // Appended before the request, so the pending projection shows the extract in the
            // trash at once.
            actions.append(operation);
            show(screen);
            work("library", () -> {
                // The server's reply completes the operation, and then the library is reloaded.
                actions.complete(operation, ApiClient.json("library", "", "POST", accessToken(), operation.request()));
                return this::loadLibrary;
            });
        } catch (Exception failure) {
            message = ErrorMessages.localFailure(failure);
            show(screen);
        }
    }

    // ---- imported recordings ----

    private ManualArchive manual() throws Exception {
        return new ManualArchive(new File(getNoBackupFilesDir(), "manual"), LocalPhoneConfig.directorySync());
    }

    private ExportLedger ledger() throws Exception {
        return new ExportLedger(new File(getNoBackupFilesDir(), "exports"), LocalPhoneConfig.directorySync());
    }

    private static String imported(int[] counts) {
        return counts[0] + " importé(s), " + counts[1] + " déjà présent(s)";
    }

    private void importCard(Uri tree) {
        message = "Lecture de la carte…";
        // Mes sons shows the reading message while the card is read.
        show(1);
        work("local", () -> {
            SdDocuments card = new SdDocuments(getContentResolver(), tree);
            int[] counts = card.importAll(manual(), card.catalogue());
            return () -> { message = imported(counts); show(screen); };
        });
    }

    private void importBox() {
        message = "Connexion à la box…";
        show(screen);
        work("local", () -> {
            try (LocalSdClient box = pairedClient()) {
                // mode(true) is the same call processing() makes for manual mode.
                box.mode(true);
                // Progress reaches the screen through ui posts. Example: 3 copied and 2 already
                // present out of 10 reads "5 / 10 extraits copiés".
                int[] counts = box.importAll(manual(), box.catalogue(), (done, existing, total) -> ui.post(() -> {
                    message = (done + existing) + " / " + total + " extraits copiés";
                    show(screen);
                }));
                return () -> { message = imported(counts); show(screen); };
            }
        });
    }

    private void imported() {
        title("Mes enregistrements importés");
        String[] statuses = {"unreviewed", "kept", "ignored"};
        String[] labels = {"À vérifier", "Gardé", "Ignoré"};
        try {
            ExportLedger ledger = ledger();
            // Saves the ledger still remembers, because they were interrupted before being
            // verified.
            List<ExportLedger.Entry> unfinishedSaves = ledger.entries();
            if (!unfinishedSaves.isEmpty()) line("Sauvegardes à récupérer");
            for (ExportLedger.Entry unfinished : unfinishedSaves) {
                content.addView(PenpotUi.action(this, palette, "refresh", "Vérifier " + unfinished.name,
                        "Sauvegarde interrompue", () -> work("local", () -> {
                            try (InputStream saved = getContentResolver().openInputStream(
                                    Uri.parse(unfinished.uri))) {
                                // The document is read back and checked first; only then is it
                                // forgotten.
                                ExportLedger.verify(unfinished, saved);
                            }
                            ledger.forget(unfinished.uri);
                            return () -> { message = "Sauvegarde vérifiée : " + unfinished.name; show(screen); };
                        })));
                content.addView(PenpotUi.action(this, palette, "trash", "Oublier " + unfinished.name, "",
                        () -> work("local", () -> { ledger.forget(unfinished.uri); return () -> show(screen); })));
            }
            ManualArchive archive = manual();
            DateTimeFormatter format = DateTimeFormatter
                    .ofPattern("d MMM uuuu · HH:mm:ss", Locale.FRANCE);
            for (ManualArchive.Entry entry : archive.entries()) {
                String[] note = archive.annotation(entry.id);
                // indexOf gives each note its position in statuses and in SoundGroups.IDS. A group
                // missing from IDS gives -1, shown as none.
                int status = Arrays.asList(statuses).indexOf(note[0]);
                int group = Arrays.asList(SoundGroups.IDS).indexOf(note[1]);
                // captured counts seconds since the epoch.
                String when = Instant.ofEpochSecond(entry.captured).atZone(ZoneId.systemDefault()).format(format);
                content.addView(PenpotUi.action(this, palette, "play", when, labels[status]
                        + (group < 0 ? "" : " · " + SoundGroups.LABELS[group]), () -> work("local", () -> {
                            byte[] wav = Files.readAllBytes(archive.audio(entry.id).toPath());
                            // Imported playback uses the entry's id as playing.
                            return () -> { stopPlayer(); playing = entry.id; startPlayer(wav); };
                        })));
                // The status cycles: unreviewed, kept, ignored, then back to unreviewed.
                content.addView(PenpotUi.action(this, palette, "check", "Statut : " + labels[status], when,
                        () -> annotate(archive, entry.id, statuses[(status + 1) % 3], note[1])));
                // The group steps through IDS in order. From none it goes to the first group, and
                // after the last group it becomes empty, which shows as none.
                content.addView(PenpotUi.action(this, palette, "filter", "Groupe : " + (group < 0 ? "aucun"
                        : SoundGroups.LABELS[group]), when, () -> annotate(archive, entry.id, note[0],
                        group + 1 < SoundGroups.IDS.length ? SoundGroups.IDS[group + 1] : "")));
                content.addView(PenpotUi.action(this, palette, "export", "Enregistrer ce son", when, () -> {
                    // The id waits in saving until the document picker returns to
                    // onActivityResult.
                    saving = entry.id;
                    startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/wav")
                            .putExtra(Intent.EXTRA_TITLE, "Alveren-" + entry.id + ".wav"), SAVE);
                }));
            }
        } catch (Exception failure) {
            line(ErrorMessages.localFailure(failure));
        }
    }

    private void annotate(ManualArchive archive, String id, String status, String group) {
        try { archive.annotate(id, status, group); } catch (Exception failure) {
            message = ErrorMessages.localFailure(failure);
        }
        // Rebuilt whether or not the annotation was saved.
        show(screen);
    }

    /**
     * Saves one imported recording to the document chosen, remembering it until the written copy
     * has been read back and checked.
     */
    private void save(String id, Uri target) {
        work("local", () -> {
            byte[] wav = Files.readAllBytes(manual().audio(id).toPath());
            ExportLedger ledger = ledger();
            ExportLedger.Entry entry = new ExportLedger.Entry(target.toString(), PhoneArchive.sha(wav),
                    "Alveren-" + id + ".wav", wav.length, false);
            // The ledger entry is written before the copy. An interrupted save then shows under
            // Sauvegardes à récupérer with its name, hash and length.
            ledger.remember(entry);
            AudioExports.copy(wav, new AudioExports.Target() {
                @Override public OutputStream open() throws Exception {
                    // Mode "wt" opens the chosen document for writing and truncates it.
                    return getContentResolver().openOutputStream(target, "wt");
                }
                @Override public void publish() { }
                @Override public void abort() throws Exception {
                    // abort deletes the chosen document.
                    DocumentsContract.deleteDocument(getContentResolver(), target);
                }
            });
            // The written copy is read back and checked against the entry before the ledger
            // forgets it.
            try (InputStream saved = getContentResolver().openInputStream(target)) {
                ExportLedger.verify(entry, saved);
            }
            ledger.forget(entry.uri);
            return () -> { message = "Son enregistré et vérifié"; show(screen); };
        });
    }

    private void gains() {
        title("Gain du micro");
        // -1 when the box has not reported a gain.
        int current = boxLocal == null ? -1 : boxLocal.optInt("gain_deci", -1);
        for (int gain : MicrophoneLevels.GAINS) {
            // Each choice is sent to the box, and then the box's state is read again.
            content.addView(PenpotUi.action(this, palette, "filter", gain / 10.0 + " dB",
                    gain == current ? "Choisi" : "", () -> local(box -> box.gain(gain))));
        }
    }

    private void processing() {
        title("Traitement des sons");
        String current = boxLocal == null ? "" : boxLocal.optString("processing");
        String[] modes = {"cloud_ai", "local_manual", "local_phone"};
        for (String mode : modes) {
            content.addView(PenpotUi.action(this, palette, "cloud", processingLabel(mode),
                    mode.equals(current) ? "Choisi" : "", () -> local(box -> {
                        // Phone processing has its own box call. The other two use mode, with true
                        // for manual.
                        if (mode.equals("local_phone")) box.phoneMode();
                        else box.mode(mode.equals("local_manual"));
                    })));
        }
    }

    /**
     * The paired box's configuration, or null when none is paired or it cannot be read.
     */
    private LocalPhoneConfig paired() {
        try { return LocalPhoneConfig.load(this); } catch (Exception unreadable) { return null; }
    }

    /**
     * A client for the box at address, over the phone's Wi-Fi network.
     */
    private LocalSdClient client(String address, char[] key) throws Exception {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        return new LocalSdClient((secret, socket) -> {
            // The network is looked up for each connection, so the socket follows the current
            // Wi-Fi. Without Wi-Fi the connection fails with local_wifi_required.
            Network wifi = LocalWifi.find(connectivity);
            if (wifi == null) throw new IOException("local_wifi_required");
            // Binding sends the box's traffic over Wi-Fi even when another network is the default.
            wifi.bindSocket(socket);
            return new LocalTls(address, secret, socket);
        }, key);
    }

    /**
     * A client for the paired box, at the address discovery last found for it. Runs on the
     * worker.
     */
    LocalSdClient pairedClient() throws Exception {
        try (LocalPhoneConfig config = LocalPhoneConfig.load(this)) {
            if (config == null) throw new IOException("local_device_identity");
            // discovery learns which service to follow before it is asked for the host's address.
            discovery.watch(config.service);
            // The secret is cloned before the config closes.
            return client(discovery.address(config.host), config.secret.clone());
        }
    }

    private void pairing() {
        title("Associer une box");
        // One search per visit. Leaving the screen closes the finder, and the next visit clears
        // the list.
        if (finder == null) {
            found.clear();
            finder = new BoxFinder(this);
            finder.search((service, address) -> ui.post(() -> {
                // Results arriving after the screen is left, or for a service already listed, are
                // ignored.
                if (screen != PAIRING || found.containsKey(service)) return;
                found.put(service, address);
                show(PAIRING);
            }));
        }
        if (found.isEmpty()) line("Recherche de votre box sur le réseau Wi-Fi…");
        for (Map.Entry<String, String> box : found.entrySet()) {
            content.addView(PenpotUi.action(this, palette, "box", box.getKey(), box.getValue(),
                    () -> { picked = box.getKey(); message = ""; show(PAIRING); }));
        }
        // The key field appears only for a box that is still listed.
        if (!found.containsKey(picked)) return;
        line("Saisissez la clé de la box " + picked + ".");
        EditText key = field("Clé de la box", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The typed key is trimmed and handed over as a char array.
        content.addView(PenpotUi.action(this, palette, "check", "Associer", "",
                () -> pair(picked, found.get(picked), key.getText().toString().trim().toCharArray())));
    }

    /**
     * Asks the box for its identity with the key the user typed, then keeps the pairing; a wrong
     * key fails the secure connection and nothing is saved.
     */
    private void pair(String service, String address, char[] key) {
        message = "Connexion sécurisée à la box…";
        show(screen);
        work("pairing", () -> {
            // The client gets a copy of the key. The original is saved with the pairing, then
            // zeroed in finally whether the pairing succeeded or failed.
            try (LocalSdClient box = client(address, key.clone())) {
                // The device id the box reports becomes the pairing's identity.
                String device = box.status().getString("device_id");
                LocalPhoneConfig.save(this, address, service, device, key);
                // After pairing, Ma box shows and the box's state is read.
                return () -> { show(2); refreshBox(); };
            } finally {
                Arrays.fill(key, '\0');
            }
        });
    }

    private void settings() {
        title("Réglages");
        content.addView(PenpotUi.action(this, palette, "shield", "Mon compte", session == null
                ? "Non connecté" : session.optString("email"), () -> show(ACCOUNT)));
        // The alert status shows only when signed in.
        if (session != null) line(CloudPush.status(this));
        content.addView(PenpotUi.action(this, palette, "radio", "Analyse sur le téléphone",
                LocalPhoneService.enabled(this) ? "Activée" : "Désactivée", () -> show(PHONE)));
        AndroidUpdates updates = AndroidUpdates.get(this);
        line("Application");
        content.addView(PenpotUi.action(this, palette, "refresh", updates.buttonLabel(),
                updates.caption(), () -> updates.manual(this)));
        if (updates.busy()) line("En cours…");
        line("Apparence");
        String current = Appearance.normalize(appearance());
        String[] icons = {"settings", "sun", "moon"};
        String[] modes = {Appearance.SYSTEM, Appearance.LIGHT, Appearance.DARK};
        for (int i = 0; i < modes.length; i++) {
            String mode = modes[i];
            content.addView(PenpotUi.action(this, palette, icons[i], Appearance.label(mode),
                    mode.equals(current) ? "Choisi" : "", () -> {
                        // The new mode rebuilds the palette and the screen at once.
                        getSharedPreferences("appearance", MODE_PRIVATE).edit()
                                .putString("mode", mode).apply();
                        applyAppearance();
                        show(screen);
                    }));
        }
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setTextColor(palette.text);
        field.setHintTextColor(palette.muted);
        int pad = PenpotUi.dp(this, 14);
        field.setPadding(pad, pad, pad, pad);
        field.setBackground(PenpotUi.surface(this, palette.surface, 16));
        content.addView(field);
        PenpotUi.gap(content, 12);
        return field;
    }

    // ---- the account ----

    private SecureSessionStore sessions() { return new SecureSessionStore(this); }

    private SecureSessionStore attempts() {
        // The login attempt is kept in a store of its own, apart from the session.
        return new SecureSessionStore(this, "login-attempt-v1.enc", ":login-attempt-v1");
    }

    /**
     * Reads the stored session and the e-mail attempt under way; a session that can no longer be
     * restored reads as signed out.
     */
    private void restore() {
        long now = System.currentTimeMillis();
        try {
            String saved = sessions().load();
            JSONObject stored = saved.isEmpty() ? null : new JSONObject(saved);
            // A stored session that SessionRules will not restore counts as signed out, and so
            // does an unreadable store.
            session = stored != null && SessionRules.canRestore(stored.optString("access_token"),
                    stored.optString("refresh_token"), stored.optLong("expires_at"),
                    stored.optLong("refresh_expires_at"), now) ? stored : null;
        } catch (Exception unreadable) {
            session = null;
        }
        try {
            String saved = attempts().load();
            // The attempt is restored against the current time.
            attempt = saved.isEmpty() ? null : LoginAttempt.restore(saved, now);
        } catch (Exception unreadable) {
            attempt = null;
        }
    }

    /**
     * The access token of the session as the store holds it now (RemoteSdActivity refreshes it
     * too), refreshed first when SessionRules asks for it. Like RemoteSdClient, the store's
     * refresh_in_flight flag is set before the refresh token is sent, and a flag already set
     * means another refresh may be spending it. Runs on the worker.
     */
    String accessToken() throws Exception {
        // The store is read again on every call, so a refresh done elsewhere is picked up. A
        // signed-out field skips the read and fails as login_required.
        String saved = session == null ? "" : sessions().load();
        if (saved.isEmpty()) throw new IOException("login_required");
        // The field follows whatever the store holds.
        JSONObject current = session = new JSONObject(saved);
        if (!SessionRules.refreshNeeded(current.optString("access_token"),
                current.optLong("expires_at"), System.currentTimeMillis()))
            return current.getString("access_token");
        // When a refresh is already flagged, this call fails as login_required rather than send
        // the refresh token a second time.
        if (current.optBoolean("refresh_in_flight")) throw new IOException("login_required");
        sessions().save(current.put("refresh_in_flight", true).toString());
        JSONObject reply;
        try {
            reply = ApiClient.json("refresh", "", "POST", "", new JSONObject()
                    .put("refresh_token", current.optString("refresh_token")));
        } catch (Exception failed) {
            // A 401 means the refresh was refused, and the session is dropped. Any other failure
            // clears the flag, so a later call can try again.
            if (failed instanceof ApiClient.Failure && ((ApiClient.Failure) failed).status == 401) {
                sessions().clear();
                session = null;
            } else sessions().save(current.put("refresh_in_flight", false).toString());
            throw failed;
        }
        // The reply replaces the stored session, with the flag back to false.
        return adopt(reply, current).getString("access_token");
    }

    /**
     * Turns the server's session reply into the stored session, keeping the account fields of
     * the previous one when the reply has none.
     */
    private JSONObject adopt(JSONObject reply, JSONObject previous) throws Exception {
        long now = System.currentTimeMillis();
        String access = reply.getString("access_token");
        // A reply whose access token SessionRules rejects is treated as a sign-in being required.
        if (!SessionRules.token(access)) throw new IOException("login_required");
        // expires_at is computed by SessionRules from now and expires_in. refresh_expires_at is
        // parsed from an offset date-time into epoch milliseconds.
        JSONObject next = new JSONObject()
                .put("access_token", access)
                .put("expires_at", SessionRules.expires(now, reply.getInt("expires_in")))
                .put("refresh_token", reply.getString("refresh_token"))
                .put("refresh_expires_at", OffsetDateTime.parse(
                        reply.getString("refresh_expires_at")).toInstant().toEpochMilli())
                .put("device_session_id", reply.getString("device_session_id"))
                .put("refresh_in_flight", false)
                .put("user", reply.optString("user", previous.optString("user")))
                .put("email", reply.optString("email", previous.optString("email")));
        sessions().save(next.toString());
        session = next;
        return next;
    }

    private static String nonce() {
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        // 32 random bytes encode to 43 URL-safe characters without padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    private void account() {
        title("Mon compte");
        if (session != null) {
            line("Connecté : " + session.optString("email"));
            content.addView(PenpotUi.action(this, palette, "back", "Se déconnecter", "",
                    this::signOut));
            return;
        }
        long now = System.currentTimeMillis();
        // A ready attempt shows the code form. Otherwise the e-mail form shows, prefilled from any
        // attempt that was kept.
        if (attempt != null && attempt.ready(now)) {
            line("Code envoyé à " + attempt.email);
            EditText code = field("Code reçu", InputType.TYPE_CLASS_NUMBER);
            content.addView(PenpotUi.action(this, palette, "check", "Valider le code", "",
                    () -> finishLogin(code.getText().toString().trim())));
            // Changing the address forgets the attempt both in memory and in its store.
            content.addView(PenpotUi.action(this, palette, "refresh", "Changer d’adresse", "",
                    () -> { attempt = null; attempts().clear(); show(screen); }));
            return;
        }
        line("Connectez-vous avec le code reçu par e-mail, ou avec Google.");
        EditText email = field("Adresse e-mail", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (attempt != null) email.setText(attempt.email);
        content.addView(PenpotUi.action(this, palette, "arrow", "Recevoir un code", "",
                () -> startLogin(email.getText().toString().trim())));
        content.addView(PenpotUi.action(this, palette, "shield", "Continuer avec Google", "",
                this::googleLogin));
    }

    private void startLogin(String email) {
        long now = System.currentTimeMillis();
        LoginAttempt begun;
        try {
            // begin throws on an invalid address. The attempt is saved before the request, so it
            // survives a restart.
            begun = LoginAttempt.begin(email, nonce(), now, true);
            attempts().save(begun.saved());
        } catch (Exception invalid) {
            message = ErrorMessages.localFailure(invalid);
            show(screen);
            return;
        }
        attempt = begun;
        message = "Envoi du code…";
        show(screen);
        work("start", () -> {
            LoginAttempt next;
            String failure = "";
            try {
                JSONObject reply = ApiClient.json("start", "", "POST", "", new JSONObject()
                        .put("email", begun.email).put("binding", begun.binding)
                        .put("remember_device", begun.remember));
                next = begun.accepted(reply.getString("challenge_id"), reply.getInt("expires_in"),
                        System.currentTimeMillis());
            } catch (ApiClient.TransportFailure lost) {
                // A lost request records whether it may have reached the server. A refusal from
                // the server records false.
                next = begun.failed(lost.requestMayHaveBeenSent);
                failure = explain("start", lost);
            } catch (ApiClient.Failure refused) {
                next = begun.failed(false);
                failure = explain("start", refused);
            }
            // The outcome is saved, whichever it is. Any other exception skips this step and
            // reaches the failure message from work.
            attempts().save(next.saved());
            LoginAttempt done = next;
            String shown = failure;
            return () -> { attempt = done; message = shown; show(screen); };
        });
    }

    private void finishLogin(String code) {
        // The code is checked against the attempt that was shown when the user typed it.
        LoginAttempt current = attempt;
        message = "Vérification du code…";
        show(screen);
        work("finish", () -> {
            JSONObject reply = ApiClient.json("finish", "", "POST", "", new JSONObject()
                    .put("challenge_id", current.challenge).put("code", code)
                    .put("binding", current.binding));
            // Sign-in by code starts from an empty previous session, so user and email come from
            // the reply. Push registration follows, then the attempt is cleared.
            registerPush(adopt(reply, new JSONObject()));
            attempts().clear();
            return () -> { attempt = null; signedIn(); };
        });
    }

    private void googleLogin() {
        // The same nonce goes to Google and to the server, along with the id token.
        String nonce = nonce();
        // The signal is kept so onDestroy can cancel a sign-in that is still pending.
        google = GoogleLogin.start(this, getString(R.string.google_client_id), nonce,
                new GoogleLogin.Result() {
                    @Override public void token(String idToken) {
                        message = "Vérification du compte Google…";
                        show(screen);
                        work("google", () -> {
                            registerPush(adopt(ApiClient.json("google", "", "POST", "", new JSONObject()
                                    .put("id_token", idToken).put("nonce", nonce)), new JSONObject()));
                            return MainActivity.this::signedIn;
                        });
                    }

                    @Override public void failed(String reason) {
                        message = reason;
                        show(screen);
                    }
                });
    }

    /**
     * Registers this phone for cloud alerts right after sign-in; runs on the worker.
     */
    private void registerPush(JSONObject signed) throws Exception {
        CloudPush.register(getApplicationContext(), signed.getString("access_token"),
                signed.getString("user"));
    }

    private void signedIn() {
        message = "";
        show(ACCOUNT);
    }

    private void signOut() {
        JSONObject current = session;
        // The in-memory state is cleared at once on the main thread; the server calls follow on
        // the worker.
        session = null;
        // The loaded history is dropped, so the next account starts from the first page.
        remote = new JSONArray();
        local = new JSONArray();
        nextCursor = "";
        historyLoaded = false;
        GoogleLogin.clear(this);
        CloudPush.disable(this);
        message = "Déconnexion…";
        show(screen);
        work("logout", () -> {
            try {
                CloudPush.revoke(getApplicationContext(), current.getString("access_token"));
                ApiClient.json("logout", "", "POST", current.getString("access_token"),
                        new JSONObject().put("device_session_id", current.optString("device_session_id")));
            } finally {
                // The stored session is cleared even if revoking or logging out fails, and that
                // failure then shows through work.
                sessions().clear();
            }
            return () -> { message = "Vous êtes déconnecté."; show(screen); };
        });
    }
}
