/*
 * Checks LocalPhoneActivity on its own. One test follows a saved-clip notification into the
 * activity and puts the clip in the trash. The other checks that a pipeline journal event
 * refreshes the counts shown. window and shows look up texts in the activity's decor view.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class LocalPhoneActivityTest {
    static View window(LocalPhoneActivity activity) { return activity.getWindow().getDecorView(); }

    static boolean shows(LocalPhoneActivity activity, String text) { return Screen.find(window(activity), text) != null; }

    @Test
    public void theAlertOpensItsClipWhichCanGoToTheTrash() throws Exception {
        ManualArchive.Entry entry = PhoneModeTest.boxWithClip();
        PhoneModeTest.kept(entry, "bark");
        // Notification permission is granted before LocalSoundAlerts.saved is called, and the call
        // must report true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        SoundSelection.Decision kept = new SoundSelection.Decision("selected", "bark", "profile_match", false);
        assertTrue(LocalSoundAlerts.saved(PhoneModeTest.app(), PairingTest.DEVICE, entry, kept, "phone"));
        // Takes the first posted notification's tap intent and starts the activity with it.
        Intent tap = shadowOf(shadowOf(PhoneModeTest.app().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        LocalPhoneActivity activity = Robolectric.buildActivity(LocalPhoneActivity.class, tap).setup().get();
        assertTrue(shows(activity, "Extrait ouvert · Écouter"));
        assertTrue(shows(activity, "Aboiement"));
        Screen.tap(window(activity), "Mettre à la corbeille");
        assertTrue(shows(activity, "Extrait ouvert · Dans la corbeille"));
        // Trashing must add the clip's id to the device's trash.
        assertTrue(LocalPhoneConfig.trash(PhoneModeTest.app(), PairingTest.DEVICE).ids().contains(entry.id));
    }

    @Test
    public void aJournalChangeRefreshesTheCounts() throws Exception {
        ManualArchive.Entry entry = PhoneModeTest.boxWithClip();
        LocalPhoneActivity activity = Robolectric.buildActivity(LocalPhoneActivity.class).setup().get();
        assertTrue(shows(activity, "Aucun extrait reçu pour le moment"));
        // Journals a "received" event for the device. After idling, the counts and the clip's
        // state must update without reopening the activity.
        PipelineJournal.event(PhoneModeTest.app(), PairingTest.DEVICE, entry, "received", null, "phone");
        Screen.idle();
        assertTrue(shows(activity, "1 extrait reçu · 0 conservé"));
        assertTrue(shows(activity, "Extrait reçu · analyse en attente"));
    }
}
