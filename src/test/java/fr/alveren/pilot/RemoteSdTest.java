/*
 * Checks the Vos sons à distance screen, which lists and plays clips from the paired box's card.
 * clips writes count clips ten minutes apart. open taps through Mes sons and builds
 * RemoteSdActivity from the intent MainActivity started, because Robolectric only records that
 * start. The tests cover twenty clips listed newest first with one played, a clip whose wav bytes
 * were altered being refused, and a signed-out user being sent back to the account screen.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import fr.alveren.standin.Clips;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class RemoteSdTest {
    /**
     * Base capture time shared by all clips. Clip i is captured i·600 later, so with 20 clips the
     * newest is at DAY + 11400.
     */
    static final long DAY = 1_796_000_000L;

    static void clips(int count) throws Exception {
        for (int i = 0; i < count; i++) Clips.write(StandIns.data("box-sd"), DAY + i * 600L, 500 + 40 * i, 9000);
    }

    /** Opens Vos sons à distance from Mes sons. */
    static RemoteSdActivity open(MainActivity main) {
        Screen.tap(AccountTest.window(main), "Mes sons");
        Screen.tap(AccountTest.window(main), "Vos sons à distance");
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RemoteSdActivity.class, started).setup().get();
    }

    static View window(RemoteSdActivity activity) { return activity.getWindow().getDecorView(); }

    static boolean shows(RemoteSdActivity activity, String text) { return Screen.find(window(activity), text) != null; }

    static ListView list(RemoteSdActivity activity) {
        // The list is found by position, as the sixth child of the content root's layout, so
        // reordering that layout breaks this lookup.
        return (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(5);
    }

    @Test
    public void twentyClipsLoadInTwoPagesNewestFirstAndOnePlays() throws Exception {
        clips(20);
        AccountTest.signIn();
        RemoteSdActivity activity = open(PairingTest.paired());
        Screen.await(20_000, () -> shows(activity, "20 sons disponibles · accès Internet vérifié"));
        assertTrue(shows(activity, "20 sons disponibles · accès Internet vérifié"));
        ListView list = list(activity);
        // All 20 rows end up in one adapter. The first row is the newest, captured at DAY +
        // 19·600.
        assertEquals(20, list.getAdapter().getCount());
        ManualArchive.Entry first = (ManualArchive.Entry) list.getAdapter().getItem(0);
        assertEquals(DAY + 19 * 600L, first.captured);
        // Row 0 is built with getView and clicked. The status must then report verified remote
        // playback, and the screen must offer Pause.
        list.getAdapter().getView(0, null, list).performClick();
        Screen.await(20_000, () -> shows(activity, "Lecture à distance · fichier vérifié"));
        assertTrue(shows(activity, "Lecture à distance · fichier vérifié"));
        assertTrue(shows(activity, "Pause"));
    }

    @Test
    public void aClipWhoseBytesDoNotMatchIsRefused() throws Exception {
        clips(1);
        AccountTest.signIn();
        RemoteSdActivity activity = open(PairingTest.paired());
        Screen.await(20_000, () -> shows(activity, "1 son disponible"));
        try (java.util.stream.Stream<Path> files = Files.list(StandIns.data("box-sd"))) {
            Path wav = files.filter(file -> file.toString().endsWith(".wav")).findFirst().get();
            byte[] bytes = Files.readAllBytes(wav);
            // Flipping one bit of the stored wav after the list has loaded makes its bytes differ,
            // so playback must show the retry message.
            bytes[1000] ^= 1;
            Files.write(wav, bytes);
        }
        ListView list = list(activity);
        list.getAdapter().getView(0, null, list).performClick();
        Screen.await(20_000, () -> shows(activity, "Lecture indisponible. Réessayez."));
        assertTrue(shows(activity, "Lecture indisponible. Réessayez."));
    }

    @Test
    public void anExpiredSessionLeadsToTheAccount() throws Exception {
        clips(1);
        // No signIn happens here, so the screen asks the user to reconnect. Its button starts
        // MainActivity with remote_login true, which must show Mon compte at the code request
        // step.
        RemoteSdActivity activity = open(PairingTest.paired());
        String expired = "Reconnectez votre compte pour accéder aux sons à distance.";
        Screen.await(20_000, () -> shows(activity, expired));
        assertTrue(shows(activity, expired));
        Screen.tap(window(activity), "Se connecter à mon compte");
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("remote_login", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertTrue(AccountTest.shows(main, "Mon compte"));
        assertTrue(AccountTest.shows(main, "Recevoir un code"));
    }
}
