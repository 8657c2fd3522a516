/*
 * Exercises phone mode against a paired box. The helpers switch box.json to local_phone processing
 * and write one clip to the box card. kept pre-stores that clip in the phone archive. round starts
 * LocalPhoneService and returns its notification text once the text no longer says it is
 * connecting. The tests check the pipeline journal and the box's acknowledged list, pruning after
 * a selection change, the boot receiver's condition, a concurrent keep and delete across two
 * linked archives, and that two labels of one group are not ambiguous.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import fr.alveren.standin.Clips;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class PhoneModeTest {
    static Context app() { return RuntimeEnvironment.getApplication(); }

    /** The paired box in phone mode, with one clip on its card; returns that clip. */
    static ManualArchive.Entry boxWithClip() throws Exception {
        PairingTest.paired();
        StandIns.write("box.json", StandIns.read("box.json").put("processing", "local_phone"));
        // The clip is captured one minute ago. Its Entry is parsed from the .nysd file that
        // Clips.write produces next to the .wav.
        String id = Clips.write(StandIns.data("box-sd"), System.currentTimeMillis() / 1000 - 60, 600, 9000);
        return new ManualArchive.Entry(Files.readAllBytes(StandIns.data("box-sd/" + id + ".nysd")));
    }

    /** Keeps the clip in the phone's archive as already decided for group. */
    static void kept(ManualArchive.Entry entry, String group) throws Exception {
        // Stores the clip's wav with a selected profile_match decision while both bark and howl
        // are wanted, so the archive already holds it before any round runs.
        LocalPhoneConfig.archive(app(), PairingTest.DEVICE).keep(entry,
                Files.readAllBytes(StandIns.data("box-sd/" + entry.id + ".wav")),
                new SoundSelection.Decision("selected", group, "profile_match", false), Set.of("bark", "howl"));
    }

    /** Turns phone mode on and runs the service's first round; returns its notification text. */
    static String round() {
        LocalPhoneConfig.preferences(app()).edit().putBoolean("sync_enabled", true).commit();
        Robolectric.buildService(LocalPhoneService.class, new Intent().setAction("start")).create().startCommand(0, 1);
        String[] text = new String[1];
        // The round finishes in the background, so the notification is polled until its text moves
        // past the connecting stage. A missing notification counts as empty text and keeps the
        // wait going.
        Screen.await(20_000, () -> {
            Notification shown = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(LocalPhoneService.ID);
            text[0] = shown == null ? "" : shown.extras.getString(Notification.EXTRA_TEXT);
            return !text[0].contains("connexion à la box");
        });
        return text[0];
    }

    static String acknowledged() throws Exception {
        return StandIns.read("box.json").getJSONArray("acknowledged").toString();
    }

    @Test
    public void aNewClipIsJournaledAndStopsAtClassificationUnacknowledged() throws Exception {
        ManualArchive.Entry entry = boxWithClip();
        String outcome = round();
        // The round stops before classification. The clip is journaled as received and counted as
        // pending, and the box's acknowledged list stays empty.
        assertTrue(outcome, outcome.endsWith("Les extraits déjà importés sont conservés."));
        JSONObject item = PipelineJournal.read(app()).getJSONObject(0);
        assertEquals(entry.id, item.getString("id"));
        assertTrue(item.getLong("received") > 0);
        assertEquals(1, PipelineJournal.summarize(PipelineJournal.read(app()), PairingTest.DEVICE).pending);
        assertEquals("[]", acknowledged());
    }

    @Test
    public void aClipAlreadyKeptAndWantedIsAcknowledgedAsArchived() throws Exception {
        ManualArchive.Entry entry = boxWithClip();
        kept(entry, "bark");
        // Because the clip was already kept for a wanted group, the round counts it as archived
        // rather than kept or discarded, and acknowledges it to the box.
        assertEquals("0 conservé(s) · 0 écarté(s) · 1 déjà archivé(s)", round());
        assertTrue(acknowledged().contains(entry.id));
    }

    @Test
    public void aSelectionChangePrunesTheClipsOutsideIt() throws Exception {
        ManualArchive.Entry entry = boxWithClip();
        kept(entry, "howl");
        MainActivity activity = AccountTest.open();
        Screen.tap(AccountTest.window(activity), "Réglages");
        Screen.tap(AccountTest.window(activity), "Analyse sur le téléphone");
        // Tapping Hurlement leaves only bark selected, so the clip kept under howl falls outside
        // the selection and is removed from the archive.
        Screen.tap(AccountTest.window(activity), "Hurlement");
        Screen.await(10_000, () -> AccountTest.shows(activity, "1 extrait(s) retiré(s)"));
        assertEquals(0, LocalPhoneConfig.archive(app(), PairingTest.DEVICE).records().size());
        assertEquals(Set.of("bark"), LocalPhoneConfig.selection(app()));
    }

    @Test
    public void bootStartsTheServiceOnlyWhenPhoneModeIsOn() {
        // The first broadcast arrives with neither setting stored and must start nothing. The
        // service starts with action start only after sync_enabled and the phone processing mode
        // are both stored.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        LocalPhoneConfig.preferences(app()).edit().putBoolean("sync_enabled", true).commit();
        app().getSharedPreferences("processing", Context.MODE_PRIVATE).edit().putString("mode", "phone").commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screen.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocalPhoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("start", started.getAction());
    }

    @Test
    public void aClipKeptInALibraryWhileItsChainDeletesLetsBothFinish() throws Exception {
        File folder = app().getNoBackupFilesDir();
        String id = Clips.write(folder.toPath(), System.currentTimeMillis() / 1000 - 60, 600, 9000);
        ManualArchive.Entry entry = new ManualArchive.Entry(Files.readAllBytes(folder.toPath().resolve(id + ".nysd")));
        byte[] audio = Files.readAllBytes(folder.toPath().resolve(id + ".wav"));
        LocalPhoneArchive library = new LocalPhoneArchive(new File(folder, "library"), PairingTest.DEVICE,
                LocalPhoneConfig.directorySync());
        Thread keep = new Thread(() -> {
            try {
                library.keep(entry, audio, new SoundSelection.Decision("selected", "bark", "profile_match", false),
                        Set.of("bark"));
            } catch (Exception ignored) {
            }
        });
        // armed is set only after chain is built, so the hook starts keep only during the delete.
        // It fires at most once, because it requires keep to still be NEW.
        boolean[] armed = {false};
        // The chain's deletion, once its tombstone is synced, waits until the library's keep has begun.
        LocalPhoneArchive chain = new LocalPhoneArchive(new File(folder, "chain"), PairingTest.DEVICE, directory -> {
            if (!armed[0] || keep.getState() != Thread.State.NEW) return;
            keep.start();
            while (keep.isAlive() && keep.getState() != Thread.State.BLOCKED) Thread.sleep(5);
        }).additional(library);
        armed[0] = true;
        Thread delete = new Thread(() -> {
            try {
                chain.delete(entry.id);
            } catch (Exception ignored) {
            }
        });
        // Daemon threads and bounded joins stop a deadlock from hanging the run. The assertion
        // then fails if either thread is still alive.
        keep.setDaemon(true);
        delete.setDaemon(true);
        delete.start();
        delete.join(10_000);
        keep.join(10_000);
        assertFalse(delete.isAlive() || keep.isAlive());
        // Even with keep running concurrently, the chain's delete must reach the linked library
        // and leave the clip removed there.
        assertTrue(library.removed(entry));
    }

    @Test
    public void twoLabelsOfTheChosenGroupAreNoAmbiguity() {
        // Dog at 0.95 and Bark at 0.85 must resolve to group bark without being flagged ambiguous.
        SoundSelection.Decision decision = SoundSelection.decide(true, List.of(
                new SoundSelection.Prediction("Dog", .95), new SoundSelection.Prediction("Bark", .85)), Set.of("bark"));
        assertEquals("bark", decision.group);
        assertFalse(decision.ambiguous);
    }
}
