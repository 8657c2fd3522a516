/*
 * Part of the cloud stand-in: push registration (push_registration, push_installation) kept in
 * push.json, and the sending of data messages. POST /stand-in/push {"event_id"} sends one message
 * to every registered phone by queueing it in fcm.json under the phone's FCM token, where the
 * host's FCM stand-in (stubs/host PushHost) picks it up.
 */
package fr.alveren.standin;

import static fr.alveren.standin.CloudStandIn.PREFIXES;
import static fr.alveren.standin.CloudStandIn.ROUTES;
import static fr.alveren.standin.CloudStandIn.read;
import static fr.alveren.standin.CloudStandIn.write;

import fr.alveren.standin.CloudStandIn.Call;
import fr.alveren.standin.CloudStandIn.Refusal;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers, rotates and revokes phone installations in push.json, each holding its account, FCM
 * token and a hex credential that the PUT hands back and that rotate or revoke must present.
 * Sending appends one message for the event, with a hashed notification id, to each installation's
 * token list in fcm.json.
 */
final class Push {
    static void install() {
        ROUTES.put("push_registration", Push::registration);
        ROUTES.put("push_installation", Push::installation);
        PREFIXES.put("/stand-in/push", Push::send);
    }

    static JSONObject installations(JSONObject push) throws Exception {
        if (push.optJSONObject("installations") == null) push.put("installations", new JSONObject());
        return push.getJSONObject("installations");
    }

    static Object registration(Call call) throws Exception {
        JSONObject account = Account.of(call);
        JSONObject push = read("push.json");
        String installation = call.body.getString("installation");
        if (call.method.equals("DELETE")) {
            installations(push).remove(installation);
            write("push.json", push);
            return new JSONObject().put("installation", installation).put("deleted", true);
        }
        if (!call.method.equals("PUT")) throw new Refusal(405, "method");
        String credential = CloudStandIn.hex(CloudStandIn.hmac(CloudStandIn.token(32),
                (installation + call.body.getString("token")).getBytes(StandardCharsets.UTF_8)));
        installations(push).put(installation, new JSONObject().put("account", account.getString("id"))
                .put("token", call.body.getString("token")).put("credential", credential));
        write("push.json", push);
        return new JSONObject().put("installation_credential", credential);
    }

    static Object installation(Call call) throws Exception {
        JSONObject push = read("push.json");
        String installation = call.body.getString("installation");
        JSONObject entry = installations(push).optJSONObject(installation);
        if (entry == null || !entry.getString("credential").equals(call.body.optString("credential")))
            throw new Refusal(403, "installation_credential_invalid");
        switch (call.body.getString("action")) {
            case "rotate": entry.put("token", call.body.getString("token")); break;
            case "revoke": installations(push).remove(installation); break;
            default: throw new Refusal(400, "action");
        }
        write("push.json", push);
        return new JSONObject().put("installation", installation).put("action", call.body.getString("action"));
    }

    static Object send(Call call) throws Exception {
        String event = call.body.getString("event_id");
        JSONObject fcm = read("fcm.json");
        int sent = 0;
        for (Iterator<String> keys = installations(read("push.json")).keys(); keys.hasNext(); ) {
            String installation = keys.next();
            String token = installations(read("push.json")).getJSONObject(installation).getString("token");
            if (fcm.optJSONArray(token) == null) fcm.put(token, new JSONArray());
            fcm.getJSONArray(token).put(new JSONObject().put("event_id", event).put("notification_id",
                    CloudStandIn.sha((installation + event).getBytes(StandardCharsets.UTF_8))));
            sent++;
        }
        write("fcm.json", fcm);
        return new JSONObject().put("sent", sent);
    }
}
