/*
 * Passes installer broadcasts that carry the UPDATE_STATUS action to AndroidUpdates' installResult
 * and ignores every other action.
 */
package fr.alveren.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards package installer status broadcasts to the update manager. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("fr.alveren.pilot.UPDATE_STATUS".equals(intent.getAction()))
            AndroidUpdates.get(context).installResult(intent);
    }
}
