/*
 * Robolectric tests drive MainActivity's account screen by tapping and typing visible labels
 * through Screen, then check the session that SecureSessionStore saves. codeRequested and signIn
 * are the shared steps: the first asks for an e-mail code and the second enters the code from
 * StandIns.lastCode(), so signIn must follow a code request. The tests cover code sign-in and
 * sign-out, a refused code, Google sign-in, an expired token refreshed at start, and a refresh
 * made by RemoteSdClient reaching the main window.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class AccountTest {
    /**
     * Typed into the form and expected back in the "Connecté : " line, including after Google
     * sign-in, which never types it.
     */
    static final String EMAIL = "pilote@alveren.example";

    static View window(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * True as soon as Screen.find locates the text anywhere under the activity's decor view.
     */
    static boolean shows(MainActivity activity, String text) {
        return Screen.find(window(activity), text) != null;
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Asks for an e-mail code from the account screen, and returns the activity waiting for it. */
    static MainActivity codeRequested() {
        MainActivity activity = open();
        Screen.tap(window(activity), "Réglages");
        Screen.tap(window(activity), "Mon compte");
        Screen.type(window(activity), "Adresse e-mail", EMAIL);
        Screen.tap(window(activity), "Recevoir un code");
        // Returning only after the confirmation shows means StandIns.lastCode() holds the code
        // that was just sent.
        Screen.await(10_000, () -> shows(activity, "Code envoyé"));
        return activity;
    }

    /** Signs in by e-mail code, through the account screen, and returns the activity. */
    static MainActivity signIn() throws Exception {
        MainActivity activity = codeRequested();
        Screen.type(window(activity), "Code reçu", StandIns.lastCode());
        Screen.tap(window(activity), "Valider le code");
        Screen.await(10_000, () -> shows(activity, "Connecté"));
        // The failure message lists every text on screen, so a wrong or missing address shows what
        // was displayed instead.
        assertTrue(Screen.texts(window(activity)).toString(), shows(activity, "Connecté : " + EMAIL));
        return activity;
    }

    static JSONObject stored() throws Exception {
        String saved = new SecureSessionStore(RuntimeEnvironment.getApplication()).load();
        // An empty load means no saved session, and it maps to null so tests can
        // assertEquals(null, stored()).
        return saved.isEmpty() ? null : new JSONObject(saved);
    }

    @Test
    public void emailCodeSignsInAndSignOutClearsTheSession() throws Exception {
        MainActivity activity = signIn();
        assertTrue(SessionRules.token(stored().getString("access_token")));
        Screen.tap(window(activity), "Se déconnecter");
        Screen.await(10_000, () -> shows(activity, "Vous êtes déconnecté."));
        assertEquals(null, stored());
        assertTrue(shows(activity, "Recevoir un code"));
    }

    @Test
    public void wrongCodeShowsTheRefusalAndStaysSignedOut() throws Exception {
        MainActivity activity = codeRequested();
        String code = StandIns.lastCode();
        // Picks a code that cannot match: "111111" when the sent code is "000000", otherwise
        // "000000".
        Screen.type(window(activity), "Code reçu", code.equals("000000") ? "111111" : "000000");
        Screen.tap(window(activity), "Valider le code");
        // Builds the expected refusal from the same 401 "code_invalid" response through
        // ErrorMessages, so the test follows any change of wording.
        String refusal = ErrorMessages.forResponse(401, "code_invalid", "finish", 0);
        Screen.await(10_000, () -> shows(activity, refusal));
        assertTrue(shows(activity, refusal));
        assertEquals(null, stored());
    }

    @Test
    public void googleSignsIn() throws Exception {
        MainActivity activity = open();
        Screen.tap(window(activity), "Réglages");
        Screen.tap(window(activity), "Mon compte");
        Screen.tap(window(activity), "Continuer avec Google");
        Screen.await(10_000, () -> shows(activity, "Connecté"));
        assertTrue(shows(activity, "Connecté : " + EMAIL));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAtStart() throws Exception {
        signIn();
        JSONObject session = stored();
        String old = session.getString("access_token");
        // One millisecond in the past marks the access token as expired for the next start.
        session.put("expires_at", System.currentTimeMillis() - 1);
        new SecureSessionStore(RuntimeEnvironment.getApplication()).save(session.toString());
        // Opening the store while the app replaces it would drop that write (AtomicFile deletes a
        // file being written), so the wait reads the file's bytes alone: the app writes it twice,
        // with the refresh in flight, then with the new tokens.
        Path file = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "session-v1.enc").toPath();
        // One-element arrays let the polling lambda update values that must stay effectively
        // final.
        byte[][] last = {Files.readAllBytes(file)};
        int[] writes = {0};
        open();
        Screen.await(10_000, () -> {
            try {
                byte[] now = Files.readAllBytes(file);
                // Each time the bytes differ from the last ones seen, one write is counted; the
                // wait ends at the second write.
                if (!Arrays.equals(last[0], now)) { last[0] = now; writes[0]++; }
                return writes[0] == 2;
            } catch (IOException e) { return false; }
        });
        assertNotEquals(old, stored().getString("access_token"));
        assertTrue(stored().getLong("expires_at") > System.currentTimeMillis());
        // After the second write the new expiry lies in the future and the in-flight flag is
        // cleared.
        assertFalse(stored().getBoolean("refresh_in_flight"));
    }

    @Test
    public void aSessionThatRemoteSdRefreshedServesTheMainWindow() throws Exception {
        MainActivity activity = signIn();
        JSONObject expired = stored().put("expires_at", System.currentTimeMillis() - 1);
        new SecureSessionStore(RuntimeEnvironment.getApplication()).save(expired.toString());
        // The hour's access token has run out for the main window too.
        Field session = MainActivity.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(activity, expired);
        // A page request with an empty catalogue makes RemoteSdClient refresh the expired session
        // and save new tokens to the store.
        new RemoteSdClient(RuntimeEnvironment.getApplication(), PairingTest.DEVICE).nextPage(RemoteCatalogue.EMPTY);
        JSONObject refreshed = stored();
        assertNotEquals(expired.getString("refresh_token"), refreshed.getString("refresh_token"));
        // The activity must report the store's new access token rather than the expired one it was
        // given.
        assertEquals(refreshed.getString("access_token"), activity.accessToken());
        assertEquals(refreshed.getString("refresh_token"), stored().getString("refresh_token"));
    }
}
