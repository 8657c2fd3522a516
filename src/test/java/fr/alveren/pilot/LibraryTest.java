/*
 * Exercises the confirmations screen and the review state kept in events.json. confirmations signs
 * in, opens Mes confirmations and waits for the pending count. review(id) reads one event's status
 * and revision as "status@revision", returning "" when the id is absent. review(id, expected)
 * polls until that value appears. shows waits for a text and asserts it, listing the screen when
 * it fails.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class LibraryTest {
    static MainActivity confirmations(int pending) throws Exception {
        MainActivity activity = AccountTest.signIn();
        Screen.tap(AccountTest.window(activity), "Mes sons");
        Screen.tap(AccountTest.window(activity), "Mes confirmations");
        Screen.await(15_000, () -> AccountTest.shows(activity, "À trier (" + pending + ")"));
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, "À trier (" + pending + ")"));
        return activity;
    }

    static String review(String id) throws Exception {
        JSONArray events = StandIns.read("events.json").getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // Gives for example "kept@1".
            if (event.getString("id").equals(id)) return event.getString("review_status") + "@" + event.getLong("review_revision");
        }
        return "";
    }

    static void shows(MainActivity activity, String text) {
        Screen.await(15_000, () -> AccountTest.shows(activity, text));
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, text));
    }

    @Test
    public void aKeptDecisionReachesTheServerAndMovesTab() throws Exception {
        String id = HistoryTest.events(2).getJSONObject(0).getString("id");
        MainActivity activity = confirmations(2);
        Screen.tap(AccountTest.window(activity), "Garder · Aboiement");
        // Waits until the server holds the kept decision at revision 1. Only then are the tab
        // counts checked.
        review(id, "kept@1");
        shows(activity, "Confirmés (1)");
        shows(activity, "0 décision(s) à envoyer · 1 en attente du serveur");
    }

    @Test
    public void aStaleRevisionTakesTheServerReview() throws Exception {
        JSONArray events = HistoryTest.events(1);
        String id = events.getJSONObject(0).getString("id");
        MainActivity activity = confirmations(1);
        // The server's revision rises to 3 after the screen loaded. The phone's decision is
        // therefore stale, and the server's unreviewed state stays.
        events.getJSONObject(0).put("review_revision", 3);
        StandIns.write("events.json", new JSONObject().put("events", events));
        Screen.tap(AccountTest.window(activity), "Garder · Aboiement");
        shows(activity, "0 décision(s) à envoyer");
        assertEquals("unreviewed@3", review(id));
        assertTrue(AccountTest.shows(activity, "À trier (1)"));
    }

    @Test
    public void aPausedServerKeepsTheDecisionOnThePhone() throws Exception {
        String id = HistoryTest.events(1).getJSONObject(0).getString("id");
        // With reviews paused, the expected error is the one ErrorMessages gives for
        // review_writes_paused, and the decision stays queued on the phone.
        StandIns.write("reviews.json", new JSONObject().put("paused", true));
        MainActivity activity = confirmations(1);
        Screen.tap(AccountTest.window(activity), "Garder · Aboiement");
        shows(activity, ErrorMessages.forResponse(0, "review_writes_paused", "review"));
        shows(activity, "1 décision(s) à envoyer");
        assertEquals("unreviewed@0", review(id));
    }

    static void review(String id, String expected) throws Exception {
        // An exception while reading counts as "not yet", so a read that fails mid-write only
        // delays the poll.
        Screen.await(15_000, () -> { try { return review(id).equals(expected); } catch (Exception e) { return false; } });
        assertEquals(expected, review(id));
    }

    @Test
    public void anUndoneDecisionReachesTheServerAfterItWasSent() throws Exception {
        JSONArray events = HistoryTest.events(2);
        MainActivity activity = confirmations(2);
        // Sends each decision and waits until nothing is left to send before the next tap.
        for (String decision : new String[] {"Garder · Aboiement", "Ignorer · Hurlement"}) {
            Screen.tap(AccountTest.window(activity), decision);
            shows(activity, "0 décision(s) à envoyer");
        }
        assertEquals("ignored@1", review(events.getJSONObject(1).getString("id")));
        Screen.tap(AccountTest.window(activity), "Annuler");
        // Undoing the last decision, on Hurlement, sends unreviewed at revision 2. The earlier
        // kept decision stays at revision 1.
        review(events.getJSONObject(1).getString("id"), "unreviewed@2");
        assertEquals("kept@1", review(events.getJSONObject(0).getString("id")));
        shows(activity, "À trier (1)");
    }

    @Test
    public void aSwipedRowGoesToTheTrashOnce() throws Exception {
        String id = HistoryTest.events(1).getJSONObject(0).getString("id");
        MainActivity activity = confirmations(1);
        Screen.swipe(AccountTest.window(activity), "Aboiement");
        shows(activity, "Corbeille (1)");
        review(id, "ignored@1");
        // Waits with a condition that never becomes true, giving a repeated trash decision time to
        // reach the server. The revision must still be 1 afterwards.
        Screen.await(1_000, () -> false);
        assertEquals("ignored@1", review(id));
    }

    @Test
    public void aTornJournalEntryIsDroppedAndTheLibraryStillShows() throws Exception {
        HistoryTest.events(1);
        MainActivity activity = confirmations(1);
        // The journal folder is named by PhoneArchive.sha of the signed-in user's id bytes.
        File journal = new File(activity.getNoBackupFilesDir(), "library/" + PhoneArchive.sha(
                AccountTest.stored().getString("user").getBytes(StandardCharsets.UTF_8)));
        // Writes a ".next" entry holding truncated JSON. Changing tab must drop it and still show
        // the one pending extract.
        Files.write(new File(journal, UUID.randomUUID() + ".next").toPath(),
                "{\"schema_version\":1,".getBytes(StandardCharsets.UTF_8));
        Screen.tap(AccountTest.window(activity), "Corbeille");
        shows(activity, "À trier (1)");
    }
}
