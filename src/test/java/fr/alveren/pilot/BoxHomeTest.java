/*
 * Robolectric tests of the box screens of a signed-in, paired app, setting and reading the box's
 * state through StandIns JSON files such as box.json and devices.json. ready() chains
 * AccountTest.signIn() and PairingTest.paired(), then opens "Ma box" and waits for the gain
 * control. until() taps a tab again and again until an expected text appears. The tests cover
 * activating listening, a refusal when the device's revision has moved, a capture that ends with
 * one new clip, and the gain steps the box accepts.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
public class BoxHomeTest {
    /** Signed in and paired, on Ma box once the box's state has come. */
    static MainActivity ready() throws Exception {
        // Only the session this sign-in saves is kept; the activity used afterwards comes from
        // PairingTest.paired().
        AccountTest.signIn();
        MainActivity activity = PairingTest.paired();
        Screen.tap(AccountTest.window(activity), "Ma box");
        Screen.await(10_000, () -> AccountTest.shows(activity, "Gain du micro"));
        return activity;
    }

    /** Taps the tab until its screen shows text, as the box's reports arrive. */
    static void until(MainActivity activity, String tab, String text) {
        // At most 20 rounds, each a tap followed by a wait of up to 1_000; the loop stops as soon
        // as the text shows.
        for (int i = 0; i < 20 && !AccountTest.shows(activity, text); i++) {
            Screen.tap(AccountTest.window(activity), tab);
            Screen.await(1_000, () -> AccountTest.shows(activity, text));
        }
        // On failure the message lists the screen's texts.
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, text));
    }

    @Test
    public void aStoppedBoxMayBeActivatedAndThenListens() throws Exception {
        MainActivity activity = ready();
        until(activity, "Accueil", "Box connectée · vous pouvez activer l’écoute.");
        assertTrue(AccountTest.shows(activity, "Écoute arrêtée"));
        assertTrue(AccountTest.shows(activity, "Carte disponible"));
        Screen.tap(AccountTest.window(activity), "Ma box");
        Screen.tap(AccountTest.window(activity), "Activer l’écoute");
        until(activity, "Accueil", "Écoute active");
        // One activation request leaves the device's revision in devices.json at 1.
        assertEquals(1, StandIns.read("devices.json").getJSONObject(PairingTest.DEVICE).getInt("revision"));
    }

    @Test
    public void activationIsRefusedWhenTheRevisionMoves() throws Exception {
        MainActivity activity = ready();
        until(activity, "Ma box", "Activer l’écoute");
        // The device record is replaced with revision 1 behind the screen, so the activation it
        // sends no longer matches the stored revision.
        StandIns.write("devices.json", new JSONObject().put(PairingTest.DEVICE, new JSONObject()
                .put("requested_monitoring", false).put("monitoring", false).put("revision", 1)));
        Thread.sleep(2_500);
        Screen.tap(AccountTest.window(activity), "Activer l’écoute");
        Screen.await(10_000, () -> AccountTest.shows(activity, "L’état de la box a changé."));
        assertTrue(AccountTest.shows(activity, "L’état de la box a changé."));
        // After the refusal the device still has requested_monitoring false.
        assertEquals(false, StandIns.read("devices.json").getJSONObject(PairingTest.DEVICE).getBoolean("requested_monitoring"));
    }

    @Test
    public void aCaptureFollowedToItsEndAddsOneClip() throws Exception {
        // A capture of 2 seconds lets the dialog reach its end well inside the 15_000 wait below.
        JSONObject box = StandIns.read("box.json").put("capture_seconds", 2).put("recording", true);
        StandIns.write("box.json", box);
        MainActivity activity = ready();
        // The clip count is read before the capture so exactly one more clip can be expected.
        int before = StandIns.clips();
        Screen.tap(AccountTest.window(activity), "Enregistrer un extrait");
        Screen.await(10_000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screen.await(15_000, () -> Screen.find(dialog.getWindow().getDecorView(), "Capture terminée") != null);
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).toString(),
                Screen.find(dialog.getWindow().getDecorView(), "Capture terminée") != null);
        assertEquals(before + 1, StandIns.clips());
    }

    @Test
    public void theGainIsSetAmongTheSupportedOnesOnly() throws Exception {
        MainActivity activity = ready();
        Screen.tap(AccountTest.window(activity), "Gain du micro");
        // gain_deci holds tenths of a decibel, so the "3.0 dB" choice is stored as 30.
        Screen.tap(AccountTest.window(activity), "3.0 dB");
        Screen.await(10_000, () -> {
            // A failed read counts as not yet, so polling goes on instead of ending the wait.
            try { return StandIns.read("box.json").getInt("gain_deci") == 30; } catch (Exception e) { return false; }
        });
        assertEquals(30, StandIns.read("box.json").getInt("gain_deci"));
        // try-with-resources closes the paired client after the check.
        try (LocalSdClient box = activity.pairedClient()) {
            // 37, that is 3.7 dB, is not one of the offered steps, and gain must throw an
            // IOException with the message "local_gain_bounds".
            IOException refused = assertThrows(IOException.class, () -> box.gain(37));
            assertEquals("local_gain_bounds", refused.getMessage());
        }
    }
}
