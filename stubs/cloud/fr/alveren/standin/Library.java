/*
 * Part of the cloud stand-in: the library's review decisions. health tells the selection
 * capability this server offers and whether review writes are paused (reviews.json "paused");
 * review/<event> reads (GET) or writes (POST {status, revision}) an event's review, kept in
 * events.json with a revision that goes up on every write, a stale revision being 409; library
 * applies a trash, keep, restore or delete operation to the listed events of the account and
 * answers its receipt, completed only when every listed event was the account's own.
 */
package fr.alveren.standin;

import static fr.alveren.standin.CloudStandIn.ROUTES;
import static fr.alveren.standin.CloudStandIn.read;

import fr.alveren.standin.CloudStandIn.Call;
import fr.alveren.standin.CloudStandIn.Refusal;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Library {
    static void install() {
        ROUTES.put("health", Library::health);
        ROUTES.put("review", Library::review);
        ROUTES.put("library", Library::library);
    }

    static Object health(Call call) throws Exception {
        return new JSONObject().put("schema_version", 1)
                .put("review_writes_paused", read("reviews.json").optBoolean("paused"))
                .put("selection_capability", new JSONObject().put("schema_version", 1)
                        .put("policy_version", "mac-families-multilabel-1").put("automatic_on_result", true)
                        .put("automatic_on_profile_change", true)
                        .put("review_write_contract", "explicit-user-intent-1"));
    }

    static JSONObject receipt(JSONObject event) throws Exception {
        return new JSONObject().put("event_id", event.getString("id"))
                .put("status", event.optString("review_status", "unreviewed"))
                .put("revision", event.optLong("review_revision"));
    }

    static Object review(Call call) throws Exception {
        JSONObject event = Events.mine(call);
        if (call.method.equals("GET")) return receipt(event);
        if (read("reviews.json").optBoolean("paused")) throw new Refusal(503, "review_writes_paused");
        if (call.body.getLong("revision") != event.optLong("review_revision")) throw new Refusal(409, "review_conflict");
        String status = call.body.getString("status");
        if (!status.equals("kept") && !status.equals("ignored") && !status.equals("unreviewed"))
            throw new Refusal(400, "review_status");
        long revision = event.optLong("review_revision") + 1;
        Events.store(call.identifier, stored -> stored.put("review_status", status).put("review_revision", revision));
        return receipt(event.put("review_status", status).put("review_revision", revision));
    }

    static Object library(Call call) throws Exception {
        Set<String> mine = new HashSet<>();
        for (JSONObject event : Events.of(Account.of(call))) mine.add(event.getString("id"));
        String action = call.body.getString("action");
        JSONArray ids = call.body.getJSONArray("ids");
        int applied = 0;
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            if (!mine.contains(id)) continue;
            applied++;
            if (action.equals("delete")) Events.store(id, null);
            else Events.store(id, event -> event.put("review_status", action.equals("trash") ? "ignored"
                    : action.equals("keep") ? "kept" : "unreviewed")
                    .put("review_revision", event.optLong("review_revision") + 1));
        }
        return new JSONObject().put("schema_version", 1).put("operation_id", call.body.getString("operation_id"))
                .put("action", action).put("completed", applied == ids.length());
    }
}
