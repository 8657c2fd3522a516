package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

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
        Screen.await(15_000, () -> { try { return review(id).equals("kept@1"); } catch (Exception e) { return false; } });
        assertEquals("kept@1", review(id));
        shows(activity, "Confirmés (1)");
        shows(activity, "0 décision(s) à envoyer · 1 en attente du serveur");
    }

    @Test
    public void aStaleRevisionTakesTheServerReview() throws Exception {
        JSONArray events = HistoryTest.events(1);
        String id = events.getJSONObject(0).getString("id");
        MainActivity activity = confirmations(1);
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
        StandIns.write("reviews.json", new JSONObject().put("paused", true));
        MainActivity activity = confirmations(1);
        Screen.tap(AccountTest.window(activity), "Garder · Aboiement");
        shows(activity, ErrorMessages.forResponse(0, "review_writes_paused", "review"));
        shows(activity, "1 décision(s) à envoyer");
        assertEquals("unreviewed@0", review(id));
    }

    static View swipeRow(View view) {
        if (view instanceof SwipeSoundRow) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = swipeRow(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aSwipedRowGoesToTheTrash() throws Exception {
        String id = HistoryTest.events(1).getJSONObject(0).getString("id");
        MainActivity activity = confirmations(1);
        View row = swipeRow(AccountTest.window(activity));
        for (AccessibilityNodeInfo.AccessibilityAction action : row.createAccessibilityNodeInfo().getActionList()) {
            if (String.valueOf(action.getLabel()).startsWith("Supprimer")) row.performAccessibilityAction(action.getId(), null);
        }
        shows(activity, "Corbeille (1)");
        Screen.await(15_000, () -> { try { return review(id).equals("ignored@1"); } catch (Exception e) { return false; } });
        assertEquals("ignored@1", review(id));
    }
}
