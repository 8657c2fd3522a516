/*
 * The phone-mode screen for the paired box: the journal of the extracts the phone received, with
 * its counts and explanation, and the clips it kept, each titled by SoundPresentation, playable,
 * and put in or taken out of the trash. It refreshes on the LOCAL_PHONE_UPDATE broadcast that
 * PipelineJournal sends while it shows, and puts the clip an alert names (open_clip) first.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the paired device's id, the clip an alert asked to open, the last outcome to show and the
 * single player. Every change rebuilds the content column through refresh.
 */
public final class LocalPhoneActivity extends Activity {
    private Appearance.Palette palette;
    private LinearLayout content;
    private String device = "";
    private String opened = "";
    private String message = "";
    private MediaPlayer player;
    /**
     * Registered in onStart and unregistered in onStop, so an update rebuilds the screen only
     * while it is visible.
     */
    private final BroadcastReceiver updated = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { refresh(); }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Dark or light comes from the saved appearance mode combined with whether the system is
        // in night mode, in the same way as MainActivity.
        int mask = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        palette = new Appearance.Palette(Appearance.isDark(getSharedPreferences("appearance",
                MODE_PRIVATE).getString("mode", Appearance.SYSTEM), mask == Configuration.UI_MODE_NIGHT_YES));
        LinearLayout root = PenpotUi.column(this);
        root.setBackgroundColor(palette.bg);
        root.addView(PenpotUi.header(this, palette, this::back));
        ScrollView scroll = new ScrollView(this);
        content = PenpotUi.column(this);
        int pad = PenpotUi.dp(this, 16);
        content.setPadding(pad, pad / 2, pad, pad);
        scroll.addView(content);
        // Width -1 (match parent), height 0 with weight 1: the scroll area takes all the space
        // left under the header.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // The config is needed only for its device id and is closed right away. A missing or
        // unreadable config leaves device empty, which refresh shows as the pairing prompt.
        try (LocalPhoneConfig config = LocalPhoneConfig.load(this)) {
            if (config != null) device = config.device;
        } catch (Exception unreadable) {
            device = "";
        }
        // Runs last, after content and device exist, because open ends in refresh.
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest alert. The new open_clip replaces the
        // old one, and a missing extra clears it.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        String clip = intent.getStringExtra("open_clip");
        opened = clip == null ? "" : clip;
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter("fr.alveren.pilot.LOCAL_PHONE_UPDATE");
        // From API 33 a receiver must declare whether other apps may reach it.
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(updated, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(updated, filter);
        // Refreshing on start picks up journal changes made while the receiver was unregistered.
        refresh();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(updated);
        // Releasing the player here means playback never continues behind another screen.
        stopPlayer();
        super.onStop();
    }

    private void line(String value, int color) {
        // An empty value adds neither the line nor its gap.
        if (value.isEmpty()) return;
        content.addView(PenpotUi.text(this, value, 14, color, false));
        PenpotUi.gap(content, 10);
    }

    private void refresh() {
        // Each call rebuilds everything from the stores in this order: the title, the message, the
        // kept clips, then the journal's counts, explanation and rows.
        content.removeAllViews();
        content.addView(PenpotUi.text(this, "Analyse sur le téléphone", 24, palette.text, true));
        PenpotUi.gap(content, 16);
        if (device.isEmpty()) {
            line("Associez d’abord votre box dans l’application.", palette.muted);
            return;
        }
        line(message, palette.primary);
        try {
            // A failure reading the clips is shown in their place, and the journal below is still
            // rendered.
            clips();
        } catch (Exception failure) {
            line(ErrorMessages.localFailure(failure), palette.danger);
        }
        JSONArray journal = PipelineJournal.read(this);
        PipelineJournal.Summary summary = PipelineJournal.summarize(journal, device);
        content.addView(PenpotUi.text(this, summary.counts(), 18, palette.text, true));
        PenpotUi.gap(content, 6);
        line(summary.explanation(), palette.muted);
        for (int i = 0; i < journal.length(); i++) {
            JSONObject item = journal.optJSONObject(i);
            // The journal can hold entries for other devices; only entries of the paired device
            // get a row, each with its own id captured for removal.
            if (item == null || !device.equals(item.optString("device"))) continue;
            String id = item.optString("id");
            content.addView(PenpotUi.action(this, palette, "report", PipelineJournal.description(item),
                    "Retirer du journal", () -> remove(id)));
        }
        // remove with a null id stands for the whole journal.
        if (journal.length() > 0) content.addView(PenpotUi.action(this, palette, "trash",
                "Effacer le journal", "", () -> remove(null)));
    }

    /**
     * The kept clips, the one an alert opened first; each plays, and goes to or leaves the trash.
     */
    private void clips() throws Exception {
        LocalPhoneTrash trash = LocalPhoneConfig.trash(this, device);
        Set<String> trashed = trash.ids();
        List<PhoneArchive.Record> records = new ArrayList<>(LocalPhoneConfig.archive(this, device).records());
        // The key is false for the opened clip and true for all others, and false sorts first.
        // List.sort is stable, so the other clips keep the archive's order. Example: records A, B,
        // C with B opened become B, A, C.
        records.sort((a, b) -> Boolean.compare(!a.receipt.event.equals(opened), !b.receipt.event.equals(opened)));
        for (PhoneArchive.Record record : records) {
            String id = record.receipt.event;
            boolean inTrash = trashed.contains(id);
            // The trash state is read once per refresh. Each button captures inTrash, and the
            // refresh after a toggle shows the new state.
            String title = SoundPresentation.of(record.result).title;
            String path = record.audio.getAbsolutePath();
            content.addView(PenpotUi.action(this, palette, "play", title, (id.equals(opened)
                    ? "Extrait ouvert · " : "") + (inTrash ? "Dans la corbeille" : "Écouter"), () -> play(path)));
            content.addView(PenpotUi.action(this, palette, "trash", inTrash ? "Sortir de la corbeille"
                    : "Mettre à la corbeille", title, () -> {
                        // set flips the captured state: a clip shown in the trash is taken out,
                        // and any other clip is put in. A failure becomes the message shown by the
                        // refresh that follows.
                        try { trash.set(id, !inTrash); } catch (Exception failure) {
                            message = ErrorMessages.localFailure(failure);
                        }
                        refresh();
                    }));
        }
    }

    private void remove(String id) {
        // Only a failure is handled here, by putting its reason on the rebuilt screen.
        try { PipelineJournal.remove(this, device, id); } catch (Exception failure) {
            message = ErrorMessages.localFailure(failure);
            refresh();
        }
    }

    private void play(String path) {
        // Any earlier player is released first, so at most one clip plays at a time.
        stopPlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepareAsync returns at once. Playback starts in the prepared callback, and the
            // completion callback releases the player.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(done -> stopPlayer());
            player.prepareAsync();
            message = "Lecture en cours";
        } catch (Exception failure) {
            stopPlayer();
            message = ErrorMessages.localFailure(failure);
        }
        refresh();
    }

    private void stopPlayer() {
        // release frees the native player, and nulling the field makes a second call do nothing.
        if (player != null) player.release();
        player = null;
    }

    private void back() {
        // Back always opens the main window, whatever started this screen, and then finishes this
        // activity.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }
}
