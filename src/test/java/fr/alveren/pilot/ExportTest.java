/*
 * Drives the export menu of the sounds screen. exportAll selects every shown extract and opens the
 * menu. menu clicks an item by position: 0 makes the ZIP and 2 the listening link in these tests.
 * FolderDocuments.pick answers the document picker, and dialog waits for the alert whose title
 * reports the outcome. FolderDocuments.install runs before exportAll whenever a document is
 * picked.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fr.alveren.standin.Clips;
import fr.alveren.standin.Events;
import fr.alveren.standin.FolderDocuments;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HostRunner.class)
public class ExportTest {
    static AlertDialog dialog(String title) {
        // Only the latest alert is examined. An earlier dialog, even one still showing, does not
        // satisfy the wait; the latest must be showing and carry exactly this title.
        Screen.await(20_000, () -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && title.equals(shadowOf(latest).getTitle().toString());
        });
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Repeats the title check with the dialog's message as the failure text, so a wait that
        // timed out shows what the app reported instead.
        assertEquals(String.valueOf(shadowOf(latest).getMessage()), title, String.valueOf(shadowOf(latest).getTitle()));
        return latest;
    }

    /** Selects every extract shown and opens the export menu. */
    static MainActivity exportAll() throws Exception {
        MainActivity activity = HistoryTest.sounds();
        Screen.await(10_000, () -> AccountTest.shows(activity, "Tout sélectionner"));
        Screen.tap(AccountTest.window(activity), "Tout sélectionner");
        Screen.tap(AccountTest.window(activity), "Exporter la sélection");
        return activity;
    }

    static void menu(MainActivity activity, int item) {
        // Waits for any dialog to appear, then clicks the item. The idle call lets the work
        // started by the click run before the caller continues.
        Screen.await(10_000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Screen.idle();
    }

    @Test
    public void twoExtractsMakeAZipWithTheirReport() throws Exception {
        HistoryTest.events(2);
        FolderDocuments.install();
        MainActivity activity = exportAll();
        menu(activity, 0);
        FolderDocuments.pick(activity, "export.zip");
        dialog("ZIP enregistré et vérifié");
        List<String> names = new ArrayList<>();
        // Reads every entry name from the document the picker saved.
        try (ZipFile zip = new ZipFile(FolderDocuments.root().resolve("export.zip").toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) names.add(entry.getName());
        }
        // One WAV per extract, plus the CSV history and the HTML report.
        assertEquals(2, names.stream().filter(name -> name.endsWith(".wav")).count());
        assertTrue(names.toString(), names.contains("historique.csv") && names.contains("rapport.html"));
    }

    @Test
    public void anExtractWithoutAudioFailsTheZipAndLeavesNoDocument() throws Exception {
        JSONArray events = HistoryTest.events(2);
        // Removes the second extract's audio. The ZIP must then fail as a whole, and no partly
        // written document may remain.
        Files.delete(StandIns.data("cloud-audio/" + events.getJSONObject(1).getString("id") + ".wav"));
        FolderDocuments.install();
        MainActivity activity = exportAll();
        menu(activity, 0);
        FolderDocuments.pick(activity, "broken.zip");
        dialog("Opération interrompue");
        assertFalse(Files.exists(FolderDocuments.root().resolve("broken.zip")));
    }

    @Test
    public void aListeningLinkIsCreatedListedAndRevoked() throws Exception {
        JSONArray events = new JSONArray();
        for (int i = 0; i < 2; i++) {
            long captured = HistoryTest.today(30 * i);
            // Clips.write stores the clip in box-sd and returns the id used. Events are 30 minutes
            // apart with source box_sd. The pairing that follows lets the app reach the box.
            String id = Clips.write(StandIns.data("box-sd"), captured, 500 + 100 * i, 9000);
            events.put(Events.event(id, PairingTest.DEVICE, captured, "Aboiement", "bark", "box_sd"));
        }
        StandIns.write("events.json", new JSONObject().put("events", events));
        PairingTest.paired();
        MainActivity activity = exportAll();
        menu(activity, 2);
        // Confirms link creation with the positive button.
        dialog("Créer un lien d’écoute ?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("Lien prêt");
        // shares.json groups links by device. Exactly one link must exist for the paired device.
        JSONObject links = StandIns.read("shares.json").getJSONObject(PairingTest.DEVICE);
        assertEquals(1, links.length());
        // Dismisses the result so that the next lookup finds the list dialog as the latest.
        dialog("Lien prêt").dismiss();
        Screen.tap(AccountTest.window(activity), "Mes liens d’écoute");
        AlertDialog list = dialog("Choisir un lien à révoquer");
        shadowOf(list).clickOnItem(0);
        dialog("Révoquer ce lien ?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Revocation is reported by a toast, after which the device has no links left.
        Screen.await(10_000, () -> "Lien révoqué".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Lien révoqué", ShadowToast.getTextOfLatestToast());
        assertEquals(0, StandIns.read("shares.json").getJSONObject(PairingTest.DEVICE).length());
    }
}
