/*
 * Connects to one expected box as a sync source and rechecks its status before every catalogue,
 * read and acknowledge. The reported device id must match, processing must be local_phone and
 * storage must be ready or full.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class LocalPhoneConnection implements LocalPhoneSync.Source, AutoCloseable {
    private final String device;
    private final LocalSdClient client;

    LocalPhoneConnection(String url, char[] secret, String expectedDevice)
            throws Exception {
        // A bad identity zeroes the caller's secret before the client is created.
        if (expectedDevice == null || !expectedDevice.matches("box_[0-9a-f]{32}")) {
            Arrays.fill(secret, '\0');
            throw new IOException("local_device_identity");
        }
        device = expectedDevice;
        client = new LocalSdClient(url, secret);
        // If the first check fails, the client is closed before rethrowing, so no connection is
        // left open.
        try { verify(); } catch (Exception failure) { client.close(); throw failure; }
    }

    private void verify() throws Exception {
        JSONObject status = client.status();
        if (!device.equals(status.optString("device_id")))
            throw new IOException("local_device_mismatch");
        if (!status.optString("processing").equals("local_phone"))
            throw new IOException("local_phone_mode_required");
        if (!Arrays.asList("ready", "full").contains(status.optString("storage")))
            throw new IOException("local_cache_unavailable");
    }

    @Override public List<ManualArchive.Entry> catalogue() throws Exception {
        verify();
        return client.catalogue();
    }
    @Override public byte[] read(ManualArchive.Entry entry) throws Exception {
        verify();
        return client.readPhoneClip(entry);
    }
    @Override public void acknowledge(ManualArchive.Entry entry) throws Exception {
        verify();
        client.acknowledgePhoneClip(entry);
    }
    @Override public void close() { client.close(); }
}
