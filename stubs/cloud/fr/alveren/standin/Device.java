/*
 * Part of the cloud stand-in: the box's status for the account (operation device). desired is
 * the account's request in devices.json; reported comes from the box stand-in's box.json and
 * box-seen.json (when it last reported); operating says the account's rights are active. PUT
 * asks for monitoring on or off at the current revision: a stale revision is 409.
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

    static JSONObject status(String device, JSONObject desired) throws Exception {
        JSONObject box = read("box.json");
        JSONObject reported = new JSONObject().put("last_seen_at", CloudStandIn.iso(read("box-seen.json").optLong("at")))
                .put("monitoring", box.optBoolean("recording")).put("local_stop", false)
                .put("boot_id", box.optString("boot_id")).put("storage_state", box.optString("storage"))
                .put("capture_available", !"removed".equals(box.optString("storage")));
        if (box.has("consent_revision")) reported.put("consent_revision", box.getLong("consent_revision"));
        return new JSONObject().put("device_id", device).put("name", "Box du salon").put("desired", desired)
                .put("reported", reported).put("operating", new JSONObject().put("rights_active", true));
    }
}
