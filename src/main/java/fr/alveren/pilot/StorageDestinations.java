/*
 * Keeps and resolves where recordings go: the phone's no-backup area, a removable phone SD card,
 * or the box SD, all held in the "local-phone" preferences. The user's choice is "destination".
 * When it is "auto", resolve picks the box SD only if the hotspot is reachable and health is
 * "ready", and saves the outcome as "resolved_destination", which effective then reads. choose
 * probes the target volume before saving a new choice. root gives the directory for phone or
 * phone-SD storage.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class StorageDestinations {
    static final String AUTO = "auto", PHONE = "phone", SD = "phone_sd", BOX_SD = "box_sd";

    static String selected(Context context) {
        return context.getSharedPreferences("local-phone", Context.MODE_PRIVATE).getString("destination", AUTO);
    }

    static String effective(Context context) {
        String selected = selected(context);
        // Before any resolve has run, auto reads as PHONE.
        return AUTO.equals(selected) ? context.getSharedPreferences("local-phone", Context.MODE_PRIVATE).getString("resolved_destination", PHONE) : selected;
    }

    static String resolve(String selected, boolean hotspotReachable, String health) {
        return AUTO.equals(selected) ? hotspotReachable && "ready".equals(health) ? BOX_SD : PHONE : selected;
    }

    static String resolve(Context context, boolean hotspotReachable, String health) throws IOException {
        String destination = resolve(selected(context), hotspotReachable, health);
        // commit is synchronous and reports failure, so an unsaved choice becomes an IOException.
        if (!context.getSharedPreferences("local-phone", Context.MODE_PRIVATE).edit().putString("resolved_destination", destination).commit()) {
            throw new IOException("storage_preference_write");
        }
        return destination;
    }

    static File card(Context context) {
        // The first removable, mounted volume wins. Null entries and volumes that make Environment
        // throw IllegalArgumentException are skipped.
        File[] volumes = context.getExternalFilesDirs(null);
        for (File volume : volumes) if (volume != null) try {
            if (Environment.isExternalStorageRemovable(volume) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(volume))) {
                return volume;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }

    static String shortLabel(Context context) {
        return BOX_SD.equals(effective(context)) ? "SD box" : SD.equals(effective(context)) ? "SD tél." : "Téléphone";
    }

    static String label(Context context) {
        return BOX_SD.equals(effective(context)) ? "Carte SD de la box" : SD.equals(effective(context)) ? "Carte SD du téléphone" : "Ce téléphone";
    }

    static String icon(Context context) {
        return SD.equals(effective(context)) || BOX_SD.equals(effective(context)) ? "sd" : "storage";
    }

    static File root(Context context) throws IOException {
        // Every destination except phone SD, box SD included, uses the no-backup directory.
        if (!SD.equals(effective(context))) return new File(context.getNoBackupFilesDir(), "local-phone-recordings");
        File volume = card(context);
        if (volume == null) throw new IOException("storage_sd_unavailable");
        return new File(volume, "alveren-selected");
    }

    static void choose(Context context, String destination) throws Exception {
        if (!AUTO.equals(destination) && !PHONE.equals(destination) && !SD.equals(destination) && !BOX_SD.equals(destination)) throw new IOException("storage_destination");
        File root = SD.equals(destination) ? card(context) : context.getNoBackupFilesDir();
        if (root == null) throw new IOException("storage_sd_unavailable");
        // 2L << 20 is 2 MiB of required free space.
        if (root.getUsableSpace() < (2L << 20)) throw new IOException("storage_full");
        // Writes one byte, syncs it, then reads it back, expecting exactly that byte followed by
        // end of file.
        File probe = File.createTempFile("alveren-storage-", ".probe", root);
        try {
            try (FileOutputStream out = new FileOutputStream(probe)) { out.write(87); out.getFD().sync(); }
            try (FileInputStream in = new FileInputStream(probe)) { if (in.read() != 87 || in.read() != -1) throw new IOException("storage_write_check"); }
        } catch (Throwable e) {
            if (!probe.delete()) throw new IOException("storage_probe_cleanup");
            throw e;
        }
        if (!probe.delete()) throw new IOException("storage_probe_cleanup");
        // The choice is saved only after the probe succeeded and was removed.
        if (!context.getSharedPreferences("local-phone", Context.MODE_PRIVATE).edit().putString("destination", destination).commit()) {
            throw new IOException("storage_preference_write");
        }
    }
}
