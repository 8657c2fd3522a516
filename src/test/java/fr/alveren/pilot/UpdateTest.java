package fr.alveren.pilot;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import fr.alveren.standin.PackageHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(HostRunner.class)
public class UpdateTest {
    static final String REFUSED = "Mise à jour refusée : intégrité, signature ou version non valide";

    @Before
    public void newProcess() throws Exception {
        // The updater lives as long as the process; each test is a new one.
        java.lang.reflect.Field instance = AndroidUpdates.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PackageHost.sign(RuntimeEnvironment.getApplication());
    }

    static void manifest(JSONObject changes) throws Exception {
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(
                StandIns.data("downloads/android-update.json")), StandardCharsets.UTF_8));
        for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            manifest.put(key, changes.get(key));
        }
        Files.write(StandIns.data("downloads/android-update.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    static MainActivity settings(String caption) {
        MainActivity activity = AccountTest.open();
        Screen.tap(AccountTest.window(activity), "Réglages");
        Screen.await(15_000, () -> AccountTest.shows(activity, caption));
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, caption));
        return activity;
    }

    static File updates(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/" + name);
    }

    @Test
    public void theSameVersionIsUpToDate() throws Exception {
        manifest(new JSONObject().put("version_code", 1));
        settings("L’application est à jour");
    }

    @Test
    public void aManifestThatIsNotJsonIsInvalid() throws Exception {
        Files.write(StandIns.data("downloads/android-update.json"), "<html>".getBytes(StandardCharsets.UTF_8));
        settings("Le manifeste de mise à jour est invalide ou incompatible");
    }

    @Test
    public void aDownloadWhoseDigestDiffersIsRefused() throws Exception {
        manifest(new JSONObject().put("sha256", "0".repeat(64)));
        MainActivity activity = settings("Version 1.1 disponible");
        Screen.tap(AccountTest.window(activity), "Mettre à jour");
        settingsShow(activity, REFUSED);
        assertFalse(updates("download.part").exists() || updates("verified.apk").exists());
    }

    static void settingsShow(MainActivity activity, String text) {
        Screen.await(30_000, () -> AccountTest.shows(activity, text));
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, text));
    }

    @Test
    public void aPausedDownloadResumesThenVerificationRefusesIt() throws Exception {
        Files.write(StandIns.data("downloads/rate.txt"), "120000".getBytes(StandardCharsets.US_ASCII));
        MainActivity activity = settings("Version 1.1 disponible");
        Screen.tap(AccountTest.window(activity), "Mettre à jour");
        Screen.await(15_000, () -> updates("download.part").length() > 50_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settingsShow(activity, "Téléchargement interrompu");
        long part = updates("download.part").length();
        assertTrue(part > 0);
        Files.delete(StandIns.data("downloads/rate.txt"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settingsShow(activity, REFUSED);
        String log = new String(Files.readAllBytes(StandIns.data("downloads/requests.log")), StandardCharsets.US_ASCII);
        assertTrue(log, log.contains("206 bytes=" + part + "-"));
    }

    @Test
    public void anInstallerStatusReachesTheUpdater() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("alveren-updates", Context.MODE_PRIVATE).edit().putInt("session", 7).commit();
        app.sendBroadcast(new Intent(app, UpdateInstallReceiver.class).setAction("fr.alveren.pilot.UPDATE_STATUS")
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        Screen.idle();
        assertTrue(AndroidUpdates.get(app).caption().contains("Installation annulée · version actuelle conservée"));
    }
}
