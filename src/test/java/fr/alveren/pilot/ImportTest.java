/*
 * Imports SD card folders picked through the document picker, then checks deduplication, refusal
 * of a bad catalogue and annotations. It also checks that saving a clip is byte-exact and that
 * unfinished saves from the export ledger are listed. card lays out the folder, sounds opens Mes
 * sons without signing in, and importCard picks the folder and waits for the outcome line. card
 * must run before importCard, since the pick reads the folder "sd".
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.alveren.standin.Clips;
import fr.alveren.standin.FolderDocuments;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class ImportTest {
    /** A card folder as the box writes it: catalogue.txt and a folder a clip. */
    static void card(int clips, String catalogue) throws Exception {
        // Lays out catalogue.txt in US-ASCII, plus one subfolder per clip named by its id. Each
        // subfolder holds record.txt, copied from the clip's .nysd file, and audio.wav.
        Path sd = FolderDocuments.root().resolve("sd");
        Files.createDirectories(sd);
        Files.write(sd.resolve("catalogue.txt"), catalogue.getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < clips; i++) {
            // Clips are 60 seconds apart from RemoteSdTest.DAY. They are written first to
            // card-source and then copied into the card folder.
            String id = Clips.write(StandIns.data("card-source"), RemoteSdTest.DAY + 60L * i, 500 + 50 * i, 8000);
            Files.createDirectories(sd.resolve(id));
            Files.copy(StandIns.data("card-source/" + id + ".nysd"), sd.resolve(id + "/record.txt"));
            Files.copy(StandIns.data("card-source/" + id + ".wav"), sd.resolve(id + "/audio.wav"));
        }
    }

    static void importCard(MainActivity activity, String outcome) throws Exception {
        Screen.tap(AccountTest.window(activity), "Importer une carte SD");
        FolderDocuments.pick(activity, "sd");
        // Waits up to 15 seconds for the outcome text. On failure, the assertion lists the
        // screen's texts.
        Screen.await(15_000, () -> AccountTest.shows(activity, outcome));
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, outcome));
    }

    static MainActivity sounds() {
        FolderDocuments.install();
        // The account is opened rather than signed in, so imports work without a sign-in.
        MainActivity activity = AccountTest.open();
        Screen.tap(AccountTest.window(activity), "Mes sons");
        return activity;
    }

    @Test
    public void aCardImportsItsClipsOnceAndTheyAreAnnotated() throws Exception {
        card(3, "NYSD-CATALOGUE-1\n");
        MainActivity activity = sounds();
        importCard(activity, "3 importé(s), 0 déjà présent(s)");
        // Importing the same card again adds nothing: all 3 clips are counted as already present.
        importCard(activity, "0 importé(s), 3 déjà présent(s)");
        Screen.tap(AccountTest.window(activity), "Mes enregistrements importés");
        Screen.tap(AccountTest.window(activity), "Statut : À vérifier");
        Screen.tap(AccountTest.window(activity), "Groupe : aucun");
        // Reads the archive directly from no-backup files/manual to check the annotation that the
        // two taps stored for the first entry.
        ManualArchive archive = new ManualArchive(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "manual"),
                LocalPhoneConfig.directorySync());
        assertArrayEquals(new String[] {"kept", "bark"}, archive.annotation(archive.entries().get(0).id));
        assertTrue(AccountTest.shows(activity, "Gardé · Aboiement"));
    }

    @Test
    public void aCardWithABadCatalogueIsRefused() throws Exception {
        card(1, "NYSD-CATALOGUE-0\n");
        MainActivity activity = sounds();
        // The expected text is whatever ErrorMessages gives for a local failure with the
        // manual_catalogue message.
        importCard(activity, ErrorMessages.localFailure(new IOException("manual_catalogue")));
    }

    @Test
    public void aSaveWritesTheSameWavWhileAnInterruptedOneIsListed() throws Exception {
        card(1, "NYSD-CATALOGUE-1\n");
        MainActivity activity = sounds();
        importCard(activity, "1 importé(s), 0 déjà présent(s)");
        Screen.tap(AccountTest.window(activity), "Mes enregistrements importés");
        Screen.tap(AccountTest.window(activity), "Enregistrer ce son");
        FolderDocuments.pick(activity, "saved.wav");
        Screen.await(15_000, () -> AccountTest.shows(activity, "Son enregistré et vérifié"));
        ManualArchive archive = new ManualArchive(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "manual"),
                LocalPhoneConfig.directorySync());
        // The saved document must equal the archived audio byte for byte.
        assertArrayEquals(Files.readAllBytes(archive.audio(archive.entries().get(0).id).toPath()),
                Files.readAllBytes(FolderDocuments.root().resolve("saved.wav")));
        ExportLedger ledger = new ExportLedger(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "exports"),
                LocalPhoneConfig.directorySync());
        // A verified save leaves no ledger entry behind.
        assertEquals(0, ledger.entries().size());
        // Records a save that was never finished, with its last argument false. Reopening the
        // imports screen must offer to check lost.wav.
        ledger.remember(new ExportLedger.Entry("content://" + FolderDocuments.AUTHORITY + "/document/lost.wav",
                "0".repeat(64), "lost.wav", 320_044, false));
        Screen.tap(AccountTest.window(activity), "Mes sons");
        Screen.tap(AccountTest.window(activity), "Mes enregistrements importés");
        assertTrue(AccountTest.shows(activity, "Sauvegardes à récupérer"));
        assertTrue(AccountTest.shows(activity, "Vérifier lost.wav"));
    }
}
