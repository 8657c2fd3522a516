/*
 * Checks cloud push alerts against the push.json state read through StandIns. send queues an event
 * on the push endpoint and delivers it to a freshly created CloudMessagingService, returning the
 * count PushHost reports. installation looks up this phone's installation id in push.json. The
 * tests cover registration at sign-in, a single notification per event that opens Mes sons through
 * CloudSoundActivity, revocation at sign-out, and dropping a credential the server side refuses.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import fr.alveren.standin.PushHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class PushTest {
    static final String EVENT = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static List<Notification> posted() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static int send(String event) throws Exception {
        StandIns.post("/stand-in/push", new JSONObject().put("event_id", event));
        return PushHost.deliver(Robolectric.buildService(CloudMessagingService.class).create().get());
    }

    private static JSONObject installation() throws Exception {
        return StandIns.read("push.json").getJSONObject("installations")
                .optJSONObject(CloudPush.installation(app()));
    }

    @Test
    public void signInRegistersAndAnAlertOpensItsEvent() throws Exception {
        MainActivity activity = AccountTest.signIn();
        assertTrue(installation() != null);
        assertFalse(CloudPush.store(app()).load().isEmpty());
        Screen.tap(AccountTest.window(activity), "Réglages");
        assertTrue(AccountTest.shows(activity, "Téléphone prêt à recevoir les alertes Cloud"));

        assertEquals(1, send(EVENT));
        assertEquals(1, posted().size());
        assertEquals("Alveren · un son est disponible",
                posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Sending the same event again must still leave exactly one notification.
        send(EVENT);
        assertEquals(1, posted().size());

        // The notification's pending intent opens CloudSoundActivity, which starts MainActivity.
        // Building MainActivity from that forwarded intent must select the Mes sons tab.
        Intent tap = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        CloudSoundActivity bridge = Robolectric.buildActivity(CloudSoundActivity.class, tap).setup().get();
        Intent main = shadowOf(bridge).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(Screen.find(AccountTest.window(opened), "Mes sons").isSelected());
    }

    @Test
    public void signOutRevokesAndRemovesTheAlert() throws Exception {
        MainActivity activity = AccountTest.signIn();
        send(EVENT);
        assertEquals(1, posted().size());
        Screen.tap(AccountTest.window(activity), "Se déconnecter");
        Screen.await(10_000, () -> AccountTest.shows(activity, "Vous êtes déconnecté."));
        // Sign-out must clear the posted notification, remove the installation from push.json,
        // empty the credential store and record the state revoked.
        assertEquals(0, posted().size());
        assertEquals(null, installation());
        assertTrue(CloudPush.store(app()).load().isEmpty());
        assertEquals("revoked", CloudPush.prefs(app()).getString("state", ""));
    }

    @Test
    public void aRefusedRotationDropsTheCredential() throws Exception {
        AccountTest.signIn();
        JSONObject push = StandIns.read("push.json");
        // Replacing the server-side credential with one the phone does not hold makes background()
        // return false. The phone then drops its stored credential and goes back to
        // registration_pending.
        push.getJSONObject("installations").getJSONObject(CloudPush.installation(app()))
                .put("credential", "0".repeat(64));
        StandIns.write("push.json", push);
        assertFalse(CloudPush.background(app()));
        assertTrue(CloudPush.store(app()).load().isEmpty());
        assertEquals("registration_pending", CloudPush.prefs(app()).getString("state", ""));
    }
}
