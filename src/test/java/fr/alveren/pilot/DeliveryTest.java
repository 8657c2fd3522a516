/*
 * Checks how the phone takes in events whose audio is kept on the phone. phoneEvents writes
 * events.json and one cloud-audio WAV per event. synced signs in, opens Mes sons and waits for the
 * sync summary line. storedEvents reads the events file back so the assertions can see
 * acknowledgements and deletions. Each test writes its events before calling synced, because the
 * summary is awaited right after Mes sons is opened.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.alveren.standin.Clips;
import fr.alveren.standin.Events;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class DeliveryTest {
    /** Writes phone events of today, kinds as given, with their cloud audio; returns them. */
    static JSONArray phoneEvents(String... kinds) throws Exception {
        JSONArray events = new JSONArray();
        Files.createDirectories(StandIns.data("cloud-audio"));
        for (int i = 0; i < kinds.length; i++) {
            String group = kinds[i];
            // The label comes from SoundGroups for the same kind, so each event's label and group
            // agree.
            String label = SoundGroups.LABELS[SoundGroups.index(group)];
            // Events start at today(0) and are 10 minutes apart. The storage_mode "phone" field is
            // added on top of an ordinary cloud event.
            JSONObject event = Events.event(java.util.UUID.randomUUID().toString(), PairingTest.DEVICE,
                    HistoryTest.today(10 * i), label, group, "cloud").put("storage_mode", "phone");
            // Each audio file is named after its event id, which is how the other helpers and
            // tests find it.
            Files.write(StandIns.data("cloud-audio/" + event.getString("id") + ".wav"), Clips.wav(300 + 90 * i, 7000));
            events.put(event);
        }
        StandIns.write("events.json", new JSONObject().put("events", events));
        return events;
    }

    static MainActivity synced(String outcome) throws Exception {
        MainActivity activity = AccountTest.signIn();
        Screen.tap(AccountTest.window(activity), "Mes sons");
        // Waits up to 15 seconds for the summary text. The assertion that follows lists every text
        // on screen when it fails.
        Screen.await(15_000, () -> AccountTest.shows(activity, outcome));
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, outcome));
        return activity;
    }

    static String storedEvents() throws Exception {
        return StandIns.read("events.json").getJSONArray("events").toString();
    }

    @Test
    public void deliveredExtractsAreSavedAcknowledgedAndPlayableOnce() throws Exception {
        phoneEvents("bark", "howl");
        MainActivity activity = synced("2 extrait(s) enregistré(s), 2 confirmé(s)");
        // Counts the "acknowledged_at" marks. A split with limit -1 keeps the trailing empty
        // piece, so pieces minus one equals the number of marks. For example, two marks give three
        // pieces, hence 2.
        assertEquals(2, storedEvents().split("acknowledged_at", -1).length - 1);
        // Deletes the cloud copy of the first event's audio, so the playback that follows can only
        // use what the phone saved.
        Files.delete(StandIns.data("cloud-audio").resolve(new JSONArray(storedEvents()).getJSONObject(0).getString("id") + ".wav"));
        Screen.await(10_000, () -> AccountTest.shows(activity, "Écouter le son"));
        Screen.tap(AccountTest.window(activity), "Écouter le son");
        Screen.await(10_000, () -> AccountTest.shows(activity, "Mettre en pause"));
        assertTrue(AccountTest.shows(activity, "Mettre en pause"));
        // A second sync must find nothing new. Extracts that were already acknowledged are neither
        // saved nor confirmed again.
        Screen.tap(AccountTest.window(activity), "Synchroniser le téléphone");
        Screen.await(10_000, () -> AccountTest.shows(activity, "0 extrait(s) enregistré(s), 0 confirmé(s)"));
        assertTrue(AccountTest.shows(activity, "0 extrait(s) enregistré(s), 0 confirmé(s)"));
    }

    @Test
    public void audioThatDoesNotMatchItsDigestIsNotSaved() throws Exception {
        JSONArray events = phoneEvents("bark");
        JSONObject event = events.getJSONObject(0);
        // Replaces the event's delivery audio digest and size. The expected outcome names this
        // event with sync_audio_integrity and saves nothing.
        event.put("delivery", new JSONObject().put("audio", new JSONObject().put("sha256", "0".repeat(64)).put("size_bytes", 320_044)));
        StandIns.write("events.json", new JSONObject().put("events", events));
        synced("0 extrait(s) enregistré(s), 0 confirmé(s) · 1 erreur(s) : " + event.getString("id") + ":sync_audio_integrity");
        assertFalse(storedEvents().contains("acknowledged_at"));
    }

    @Test
    public void anEventOutsideTheKeptGroupsIsDeletedOnBothSides() throws Exception {
        // "music" is the second event. The expected outcome keeps only the bark event, and the
        // music event must be gone from events.json.
        JSONArray events = phoneEvents("bark", "music");
        synced("1 extrait(s) enregistré(s), 1 confirmé(s)");
        assertFalse(storedEvents().contains(events.getJSONObject(1).getString("id")));
        assertTrue(storedEvents().contains(events.getJSONObject(0).getString("id")));
    }
}
