/*
 * Builds a day of cloud events and checks the history screen. The checks cover page loading, the
 * day and statistics views, playback of a box SD extract, opening by alert, chart drawing and row
 * merging. today turns a minute offset into epoch seconds of the local day. events writes
 * events.json with one cloud WAV per event. day formats the French heading of a day with its
 * count. sounds signs in and opens Mes sons, and the other test classes reuse these helpers.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import fr.alveren.standin.Clips;
import fr.alveren.standin.Events;

import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class HistoryTest {
    /**
     * Label and kind pairs. events() cycles through them by index modulo 3: bark, howl, voice.
     */
    static final String[][] SOUNDS = {{"Aboiement", "bark"}, {"Hurlement", "howl"}, {"Voix", "voice"}};

    /** Second of today's local day at minute. */
    static long today(int minute) {
        // Starts 600 seconds after local midnight. For example, today(20) = midnight + 600 + 1200
        // seconds = 00:30 local time.
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() + 600 + minute * 60L;
    }

    /** Writes count events of today, 20 minutes apart, kinds in turn, with their cloud audio. */
    static JSONArray events(int count) throws Exception {
        JSONArray events = new JSONArray();
        Files.createDirectories(StandIns.data("cloud-audio"));
        // Events are 20 minutes apart. With 30 events the last is today(580), which is 09:50, so
        // all of them fall on the same local day.
        for (int i = 0; i < count; i++) {
            JSONObject event = Events.event(UUID.randomUUID().toString(), PairingTest.DEVICE, today(20 * i),
                    SOUNDS[i % 3][0], SOUNDS[i % 3][1], "cloud");
            Files.write(StandIns.data("cloud-audio/" + event.getString("id") + ".wav"), Clips.wav(440, 8000));
            events.put(event);
        }
        StandIns.write("events.json", new JSONObject().put("events", events));
        return events;
    }

    static String day(LocalDate date, int count) {
        // Locale.FRANCE gives the French weekday and month words, followed by ", N extraits".
        return date.format(DateTimeFormatter.ofPattern("EEEE d MMMM uuuu", Locale.FRANCE)) + ", " + count + " extraits";
    }

    static MainActivity sounds() throws Exception {
        MainActivity activity = AccountTest.signIn();
        Screen.tap(AccountTest.window(activity), "Mes sons");
        Screen.await(10_000, () -> AccountTest.shows(activity, "Historique"));
        return activity;
    }

    @Test
    public void theMonthDrillsDownLoadsEarlierPagesAndCountsKinds() throws Exception {
        // With 30 events, the first page shows a day of 12 and loading earlier pages brings it to
        // 24. Any 24 consecutive events of the three-kind cycle hold 8 of each kind, which matches
        // the statistics asserted below.
        events(30);
        MainActivity activity = sounds();
        Screen.await(10_000, () -> AccountTest.shows(activity, day(LocalDate.now(), 12)));
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, day(LocalDate.now(), 12)));
        Screen.tap(AccountTest.window(activity), "Charger les extraits précédents");
        Screen.await(10_000, () -> AccountTest.shows(activity, day(LocalDate.now(), 24)));
        assertTrue(AccountTest.shows(activity, day(LocalDate.now(), 24)));
        // Tapping the day heading opens its hourly view, then its statistics.
        Screen.tap(AccountTest.window(activity), day(LocalDate.now(), 24));
        assertTrue(AccountTest.shows(activity, "Par heure"));
        Screen.tap(AccountTest.window(activity), "Statistiques");
        assertTrue(AccountTest.shows(activity, "24 extraits"));
        assertTrue(AccountTest.shows(activity, "Aboiement, 8 extraits. Afficher les extraits"));
        assertTrue(AccountTest.shows(activity, "Voix, 8 extraits. Afficher les extraits"));
    }

    @Test
    public void aBoxSdExtractIsFetchedAndPlayed() throws Exception {
        long captured = today(0);
        // Only the box's SD store holds this clip, so playing it first requires fetching it from
        // the box. That is why the wait is longer, at 20 seconds.
        String id = Clips.write(StandIns.data("box-sd"), captured, 700, 9000);
        StandIns.write("events.json", new JSONObject().put("events", new JSONArray().put(
                Events.event(id, PairingTest.DEVICE, captured, "Aboiement", "bark", "box_sd"))));
        MainActivity activity = sounds();
        Screen.await(10_000, () -> AccountTest.shows(activity, "Écouter le son"));
        Screen.tap(AccountTest.window(activity), "Écouter le son");
        Screen.await(20_000, () -> AccountTest.shows(activity, "Mettre en pause"));
        assertTrue(Screen.texts(AccountTest.window(activity)).toString(), AccountTest.shows(activity, "Mettre en pause"));
    }

    @Test
    public void anAlertOpensTheDayOfItsEvent() throws Exception {
        JSONArray events = events(12);
        // A fixed id lets the intent below point at this event. It is dated 40 days back at 09:30,
        // behind 12 events of today, which is as many as the first page showed in the month test.
        String older = "0f8fad5b-d9cb-469f-a165-70867728950e";
        LocalDate before = LocalDate.now().minusDays(40);
        events.put(Events.event(older, PairingTest.DEVICE, before.atTime(9, 30).atZone(ZoneId.systemDefault())
                .toEpochSecond(), "Hurlement", "howl", "cloud"));
        StandIns.write("events.json", new JSONObject().put("events", events));
        AccountTest.signIn();
        // The event_id extra must open the event's own day, shown with its short date and the
        // hourly view.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("event_id", older)).setup().get();
        String label = before.format(DateTimeFormatter.ofPattern("d MMM uuuu", Locale.FRANCE));
        Screen.await(15_000, () -> AccountTest.shows(opened, label));
        assertTrue(AccountTest.shows(opened, label));
        assertTrue(AccountTest.shows(opened, "Par heure"));
    }

    @Test
    public void barsWithFewerLabelsThanValuesStillDraw() {
        // Two values and a single label. The test passes if layout and draw throw nothing.
        AlverenViews.Bars bars = new AlverenViews.Bars(RuntimeEnvironment.getApplication(),
                new int[] {2, 4}, new String[] {"lun."});
        bars.layout(0, 0, 200, 100);
        bars.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aPhoneRowWithoutAudioLeavesItsEventToTheCloud() throws Exception {
        // The first list's row carries only the event id, while the third list's row for the same
        // id says audio_available true. Merging must give one row and keep the audio available.
        JSONArray rows = HistoryRows.merge(new JSONArray().put(new JSONObject().put("event_id", PushTest.EVENT)),
                new JSONArray(), new JSONArray().put(new JSONObject().put("event_id", PushTest.EVENT).put("audio_available", true)));
        assertEquals(1, rows.length());
        assertTrue(rows.getJSONObject(0).getBoolean("audio_available"));
    }
}
