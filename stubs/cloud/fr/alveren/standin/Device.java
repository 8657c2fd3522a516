/*
 * Part of the cloud stand-in: the box's status for the account (operation device). desired is
 * the account's request in devices.json; reported comes from the box stand-in's box.json and
 * box-seen.json (when it last reported) and the box's name, local_stop and rights_active from
 * box.json; operating says whether the account's rights are active. PUT
 * asks for monitoring on or off at the current revision: a stale revision is 409. installation
 * gives the box's live status (its microphone meter, the level of its last capture, runs while it
 * records) and an event for each
 * clip it recorded in the last two minutes, received, analysed and stored a second apart.
 */
package fr.alveren.standin;

import static fr.alveren.standin.CloudStandIn.ROUTES;
import static fr.alveren.standin.CloudStandIn.read;
import static fr.alveren.standin.CloudStandIn.write;

import fr.alveren.standin.CloudStandIn.Call;
import fr.alveren.standin.CloudStandIn.Refusal;

import org.json.JSONObject;

final class Device {
    static void install() {
        ROUTES.put("device", Device::device);
        ROUTES.put("installation", Device::installation);
    }

    /** The device of the path, when the signed-in account owns it. */
    static String owned(Call call) throws Exception {
        JSONObject account = Account.of(call);
        String device = call.identifier.split("/")[0];
        if (!CloudStandIn.array(account, "devices").toString().contains("\"" + device + "\""))
            throw new Refusal(403, "device_forbidden");
        return device;
    }

    static JSONObject desired(JSONObject devices, String device) throws Exception {
        JSONObject desired = devices.optJSONObject(device);
        if (desired == null) devices.put(device, desired = new JSONObject().put("requested_monitoring", false)
                .put("monitoring", false).put("revision", 0).put("lease_expires_at", CloudStandIn.iso(0)));
        return desired;
    }

    static Object device(Call call) throws Exception {
        String device = owned(call);
        JSONObject devices = read("devices.json");
        JSONObject desired = desired(devices, device);
        if (call.method.equals("PUT")) {
            if (call.body.getLong("revision") != desired.getLong("revision")) throw new Refusal(409, "consent_revision_changed");
            boolean on = call.body.getBoolean("requested_monitoring");
            desired.put("requested_monitoring", on).put("monitoring", on).put("revision", desired.getLong("revision") + 1)
                    .put("lease_expires_at", CloudStandIn.iso(System.currentTimeMillis() + (on ? 3_600_000L : 0)));
            write("devices.json", devices);
        }
        return status(device, desired);
    }

    static Object installation(Call call) throws Exception {
        String device = owned(call);
        JSONObject box = read("box.json");
        JSONObject capture = box.getJSONObject("capture");
        long now = System.currentTimeMillis();
        boolean recording = box.optBoolean("recording");
        long peak = recording ? capture.optLong("peak") : 0;
        JSONObject status = new JSONObject().put("device_id", device).put("boot_id", box.optString("boot_id"))
                .put("recording", recording).put("capture", new JSONObject()
                        .put("frames", recording ? (now - box.optLong("recording_since", now)) * 16 : 0)
                        .put("mean_square", peak * peak / 2).put("peak", peak)
                        .put("completed", capture.optLong("completed")));
        org.json.JSONArray events = new org.json.JSONArray();
        for (String manifest : Clips.manifests(CloudStandIn.data.resolve("box-sd"))) {
            String[] lines = manifest.split("\n");
            long captured = Long.parseLong(lines[2]) * 1000;
            if (captured < now - 120_000) continue;
            events.put(new JSONObject().put("device_id", device).put("event_id", lines[1])
                    .put("captured_at", CloudStandIn.iso(captured)).put("received_at", CloudStandIn.iso(Math.min(now, captured + 1000)))
                    .put("analysed_at", CloudStandIn.iso(Math.min(now, captured + 2000)))
                    .put("stored_at", CloudStandIn.iso(Math.min(now, captured + 3000))).put("state", "stored").put("group", "noise"));
        }
        return new JSONObject().put("status", status).put("events", events);
    }

    static JSONObject status(String device, JSONObject desired) throws Exception {
        JSONObject box = read("box.json");
        JSONObject reported = new JSONObject().put("last_seen_at", CloudStandIn.iso(read("box-seen.json").optLong("at")))
                .put("monitoring", box.optBoolean("recording")).put("local_stop", box.optBoolean("local_stop"))
                .put("boot_id", box.optString("boot_id")).put("storage_state", box.optString("storage"))
                .put("capture_available", !"removed".equals(box.optString("storage")));
        if (box.has("consent_revision")) reported.put("consent_revision", box.getLong("consent_revision"));
        return new JSONObject().put("device_id", device).put("name", box.optString("name")).put("desired", desired)
                .put("reported", reported).put("operating", new JSONObject().put("rights_active", box.optBoolean("rights_active")));
    }
}
