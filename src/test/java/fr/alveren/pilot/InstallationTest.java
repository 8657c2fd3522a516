/*
 * Runs the installation test against the box described in box.json. started sets the box's
 * recording state and opens the test. advance moves the main looper's clock in steps until the
 * screen shows the awaited text. The three tests check full success, a box restart during the
 * test, and a box that never records.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class InstallationTest {
    /** Lets the test's polls run, a second and a half of the phone's clock each, until done. */
    static void advance(MainActivity activity, BooleanSupplier done) throws Exception {
        // Runs at most 200 rounds, each a 150 ms real sleep and 1.5 s of the main looper's clock.
        // That is up to about 30 s of real time and 300 s of phone time before the final
        // assertion, which lists the screen texts.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500));
        }
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), done.getAsBoolean());
    }

    static MainActivity started(boolean recording) throws Exception {
        // Recording started 10 seconds ago, and capture_seconds is set to 2.
        StandIns.write("box.json", StandIns.read("box.json").put("recording", recording)
                .put("recording_since", System.currentTimeMillis() - 10_000).put("capture_seconds", 2));
        MainActivity activity = BoxHomeTest.ready();
        Screen.tap(AccountTest.window(activity), "Tester l’installation");
        return activity;
    }

    @Test
    public void aBoxThatRecordsPassesTheSixSteps() throws Exception {
        MainActivity activity = started(true);
        advance(activity, () -> AccountTest.shows(activity, "Connexion · validé"));
        // Asks the box for a capture once the connection step is validated. The try block closes
        // the client afterwards.
        try (LocalSdClient box = activity.pairedClient()) { box.captureNow(); }
        advance(activity, () -> AccountTest.shows(activity, "Installation validée"));
        for (String step : new String[] {"Micro", "Capture", "Transfert", "Analyse", "Décision"})
            assertTrue(AccountTest.shows(activity, step + " · validé"));
    }

    @Test
    public void aBoxThatRestartsFailsTheTest() throws Exception {
        MainActivity activity = started(true);
        advance(activity, () -> AccountTest.shows(activity, "Connexion · validé"));
        // A new boot_id in box.json is how the box appears to have restarted during the test.
        StandIns.write("box.json", StandIns.read("box.json").put("boot_id", UUID.randomUUID().toString()));
        advance(activity, () -> AccountTest.shows(activity, "La box a redémarré pendant le test. Relancez-le."));
    }

    @Test
    public void aBoxThatNeverRecordsEndsWithoutTheCapture() throws Exception {
        MainActivity activity = started(false);
        advance(activity, () -> AccountTest.shows(activity, "Test terminé sans valider toutes les étapes."));
        assertTrue(AccountTest.shows(activity, "Capture · non validé"));
        assertTrue(AccountTest.shows(activity, "Connexion · validé"));
    }
}
