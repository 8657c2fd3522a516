/*
 * On device boot, launches the local phone service with "start" only when sync_enabled is set and
 * the processing mode is "phone". A missing mode reads as empty, so nothing is launched, and a
 * RuntimeException from the launch is swallowed.
 */
package fr.alveren.pilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class LocalPhoneBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        if (!LocalPhoneConfig.preferences(context).getBoolean("sync_enabled", false)
                || !context.getSharedPreferences("processing", Context.MODE_PRIVATE)
                .getString("mode", "").equals("phone")) return;
        try { LocalPhoneService.launch(context, "start"); }
        catch (RuntimeException ignored) {
            // A refused launch is ignored.
        }
    }
}
