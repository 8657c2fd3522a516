/*
 * Pairs the app with a box from the Ma box screen and checks what gets saved. pair drives the UI
 * up to tapping Associer and does not wait for the outcome. paired waits for the banner naming
 * DEVICE, and the phone-mode and remote tests reuse it. The correct key from box.json must store
 * device, service and host in LocalPhoneConfig. A wrong key must show the local connection failure
 * text and leave no config behind.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class PairingTest {
    static final String DEVICE = "box_3c1e8f0a9b7d4e6f8a2c5b1d0e9f7a63";
    static final String SERVICE = "noyzly-3c1e8f0a9b7d";

    /** Pairs the box stand-in with the given key from Ma box and returns the activity. */
    static MainActivity pair(String key) throws Exception {
        MainActivity activity = AccountTest.open();
        Screen.tap(AccountTest.window(activity), "Ma box");
        Screen.tap(AccountTest.window(activity), "Associer une box");
        // The service name is waited for, for up to ten seconds, before it can be tapped.
        Screen.await(10_000, () -> AccountTest.shows(activity, SERVICE));
        Screen.tap(AccountTest.window(activity), SERVICE);
        Screen.type(AccountTest.window(activity), "Clé de la box", key);
        Screen.tap(AccountTest.window(activity), "Associer");
        return activity;
    }

    static MainActivity paired() throws Exception {
        MainActivity activity = pair(StandIns.read("box.json").getString("key"));
        Screen.await(15_000, () -> AccountTest.shows(activity, "Box associée : " + DEVICE));
        return activity;
    }

    @Test
    public void pairingKeepsTheBoxFound() throws Exception {
        MainActivity activity = paired();
        assertTrue(AccountTest.shows(activity, "Box associée : " + DEVICE));
        try (LocalPhoneConfig config = LocalPhoneConfig.load(RuntimeEnvironment.getApplication())) {
            assertEquals(DEVICE, config.device);
            assertEquals(SERVICE, config.service);
            assertEquals("10.44.0.2", config.host);
        }
    }

    @Test
    public void aWrongKeyIsRefusedAndNothingIsSaved() throws Exception {
        // A 64-character key that differs from the box's, so only the key check can make pairing
        // fail.
        MainActivity activity = pair("0123456789abcdef".repeat(4));
        String refusal = ErrorMessages.localFailure(new java.io.IOException("local_secure_connection_failed"));
        Screen.await(15_000, () -> AccountTest.shows(activity, refusal));
        assertTrue(AccountTest.shows(activity, refusal));
        assertNull(LocalPhoneConfig.load(RuntimeEnvironment.getApplication()));
    }
}
