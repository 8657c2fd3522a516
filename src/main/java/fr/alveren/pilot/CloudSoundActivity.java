/*
 * Opens MainActivity with the event id from the notification tap when CloudPush.event accepts it,
 * and otherwise only closes.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class CloudSoundActivity extends Activity {
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String event = CloudPush.event(getIntent());
        if (!event.isEmpty()) {
            startActivity(new Intent(this, MainActivity.class).putExtra("event_id", event));
        }
        finish();
    }
}
