/*
 * Stores and validates the local connection settings for one box in an encrypted session store. It
 * also builds the storage chain that decides where recordings are kept. load and save both pass
 * through validate, and load zeroes the secret if validation fails. The archive builders all share
 * one directory fsync routine and the selection read from preferences. The effective storage
 * destination decides which archive heads the chain and therefore receives new clips. close zeroes
 * the secret held by a loaded configuration.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

final class LocalPhoneConfig implements AutoCloseable {
    static final int SELECTED_LIMIT = 1000;
    static final long SELECTED_BYTES = 512L * 1024L * 1024L;

    final String host;
    final String service;
    final String device;
    /**
     * Owned by this object and zeroed by close.
     */
    final char[] secret;

    private LocalPhoneConfig(String host, String service, String device,
                             char[] secret) {
        this.host = host;
        this.service = service;
        this.device = device;
        this.secret = secret;
    }

    private static SecureSessionStore store(Context context) {
        return new SecureSessionStore(context, "local-phone-v1.enc",
                ":local-phone-v1", "alveren.local-phone.v1");
    }

    static LocalPhoneConfig load(Context context) throws Exception {
        String serialized = store(context).load();
        // An empty stored string means nothing has been saved yet, so the method returns null.
        if (serialized.isEmpty()) return null;
        JSONObject object = new JSONObject(serialized);
        if (object.optInt("schema") != 1)
            throw new IOException("local_configuration_schema");
        String host = object.getString("host");
        String service = object.optString("service");
        String device = object.getString("device");
        char[] secret = object.getString("secret").toCharArray();
        try {
            validate(host, service, device, secret);
            return new LocalPhoneConfig(host, service, device, secret);
        } catch (Exception error) {
            Arrays.fill(secret, '\0');
            throw error;
        }
    }

    static void save(Context context, String host, String service, String device,
                     char[] secret) throws Exception {
        validate(host, service, device, secret);
        store(context).save(new JSONObject()
                .put("schema", 1)
                .put("host", host)
                .put("service", service)
                .put("device", device)
                .put("secret", new String(secret))
                .toString());
    }

    private static void validate(String host, String service, String device,
                                 char[] secret) throws Exception {
        // Called only for its exception on an invalid host.
        LocalTls.address(host);
        if (!service.isEmpty() && !service.matches("noyzly-[0-9a-f]{12}")) {
            throw new IOException("local_discovery_name");
        }
        if (!device.matches("box_[0-9a-f]{32}"))
            throw new IOException("local_device_identity");
        // Decodes only to prove the secret is decodable, then zeroes the decoded bytes at once.
        Arrays.fill(LocalTls.decode(secret), (byte) 0);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("local-phone", Context.MODE_PRIVATE);
    }

    static Set<String> selection(Context context) {
        // Copies the stored set, so later changes to it do not touch the preferences. Both a
        // missing and an invalid selection fall back to bark and howl.
        Set<String> stored = new LinkedHashSet<>(preferences(context).getStringSet(
                "selection", new LinkedHashSet<>(Arrays.asList("bark", "howl"))));
        if (SoundGroups.valid(stored)) return stored;
        return new LinkedHashSet<>(Arrays.asList("bark", "howl"));
    }

    static PhoneArchive.DirectorySync directorySync() {
        // Opens the directory read-only and fsyncs it, closing the descriptor even if fsync
        // throws.
        return directory -> {
            FileDescriptor descriptor = Os.open(directory.getAbsolutePath(),
                    OsConstants.O_RDONLY, 0);
            try { Os.fsync(descriptor); } finally { Os.close(descriptor); }
        };
    }

    static LocalPhoneTrash trash(Context context, String device) throws Exception {
        return new LocalPhoneTrash(new File(context.getNoBackupFilesDir(),
                "local-phone-trash"), device, directorySync());
    }

    /**
     * Uses the same recordings directory and limits as the automatic archive built in archive.
     */
    static LocalPhoneArchive imports(Context context, String device) throws Exception {
        return new LocalPhoneArchive(new File(context.getNoBackupFilesDir(),
                "local-phone-recordings"), device, directorySync(),
                SELECTED_LIMIT, SELECTED_BYTES);
    }

    static LocalPhoneArchive reviews(Context context, String device) throws Exception {
        return new LocalPhoneArchive(new File(context.getNoBackupFilesDir(),
                "local-phone-review"), device, directorySync(), true);
    }

    static LocalPhoneArchive archive(Context context, String device) throws Exception {
        File automaticDirectory = new File(context.getNoBackupFilesDir(),
                "local-phone-recordings");
        File external = StorageDestinations.card(context);
        // The review archive is always chained behind the automatic one.
        LocalPhoneArchive automatic = new LocalPhoneArchive(automaticDirectory,
                device, directorySync(), SELECTED_LIMIT, SELECTED_BYTES)
                .additional(reviews(context, device));
        LocalPhoneArchive selected = external == null ? null
                : new LocalPhoneArchive(new File(external, "alveren-selected"),
                device, directorySync(), SELECTED_LIMIT, SELECTED_BYTES);
        LocalPhoneArchive playbackCache = new LocalPhoneArchive(
                new File(context.getNoBackupFilesDir(), "local-box-playback-cache"),
                device, directorySync()).playbackCache();
        automatic.currentSelection(() -> LocalPhoneConfig.selection(context));
        playbackCache.currentSelection(() -> LocalPhoneConfig.selection(context));
        if (selected != null) {
            selected.currentSelection(() -> LocalPhoneConfig.selection(context));
        }
        // The playback cache becomes the head, so new clips land there. additional ignores
        // selected when there is no card.
        if (StorageDestinations.BOX_SD.equals(StorageDestinations.effective(context))) {
            return playbackCache.additional(automatic).additional(selected);
        }
        if (StorageDestinations.SD.equals(StorageDestinations.effective(context))) {
            // Without a card the automatic archive heads the chain but is marked unavailable. New
            // clips are refused, while stored ones can still be found.
            if (selected == null) {
                return automatic.additional(playbackCache).unavailable(true);
            }
            return selected.additional(automatic).additional(playbackCache);
        }
        // Any other destination writes to the automatic archive, with the card and the cache
        // searched after it.
        return automatic.additional(selected).additional(playbackCache);
    }

    @Override public void close() { Arrays.fill(secret, '\0'); }
}
