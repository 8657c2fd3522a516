/*
 * Part of the cloud stand-in: the account's sound events (operation events, a dozen a page,
 * newest first, in the format NativeCore "page" accepts) and their audio (operation sync_audio).
 * Events are events.json {"events": [...]}; an event's audio is the WAV box-sd/<id>.wav when its
 * audio_location is box_sd, else cloud-audio/<id>.wav; audio_sha256 and audio_available are
 * computed from that file. A new data folder gets a month of events with their audio.
 * Events with "storage_mode": "phone" are delivered to the phone (delivery_sync pages of at most
 * 50, with each one's delivery: phase, audio and result digests, computed from the files unless
 * the event gives its own "delivery"); sync_result gives the result, delivery_ack records the
 * phone's receipt in the event (acknowledged_at) and delete_event removes it for good.
 */
package fr.alveren.standin;

import static fr.alveren.standin.CloudStandIn.ROUTES;
import static fr.alveren.standin.CloudStandIn.read;
import static fr.alveren.standin.CloudStandIn.write;

import fr.alveren.standin.CloudStandIn.Call;
import fr.alveren.standin.CloudStandIn.Refusal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Events {
    static final String[][] SOUNDS = {{"Aboiement", "bark"}, {"Hurlement", "howl"}, {"Voix", "voice"},
            {"Bruit de pas", "noise"}, {"Musique", "music"}, {"Cri", "scream"}};

    static void install() throws Exception {
        ROUTES.put("events", Events::page);
        ROUTES.put("sync_audio", Events::audio);
        ROUTES.put("sync_result", Events::result);
        ROUTES.put("delivery_sync", Events::deliveries);
        ROUTES.put("delivery_ack", Events::acknowledge);
        ROUTES.put("delete_event", Events::delete);
        if (!Files.exists(CloudStandIn.data.resolve("events.json"))) seed();
    }

    static Path audioFile(JSONObject event) {
        return CloudStandIn.data.resolve(("box_sd".equals(event.optString("audio_location")) ? "box-sd/" : "cloud-audio/")
                + event.optString("id") + ".wav");
    }

    /** The account's events, newest first, with their audio fields. */
    static List<JSONObject> of(JSONObject account) throws Exception {
        String devices = CloudStandIn.array(account, "devices").toString();
        JSONArray all = CloudStandIn.array(read("events.json"), "events");
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject event = new JSONObject(all.getJSONObject(i).toString());
            if (!devices.contains("\"" + event.optString("device_id") + "\"")) continue;
            Path audio = audioFile(event);
            boolean present = Files.exists(audio);
            event.put("audio_available", present);
            if (present) event.put("audio_sha256", Clips.sha(Files.readAllBytes(audio)));
            mine.add(event);
        }
        mine.sort((a, b) -> b.optString("captured_at").compareTo(a.optString("captured_at")));
        return mine;
    }

    static Object page(Call call) throws Exception {
        List<JSONObject> events = of(Account.of(call));
        int from = call.identifier.isEmpty() ? 0 : Integer.parseInt(call.identifier.substring(1));
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(events.size(), from + 12); i++) page.put(events.get(i));
        return new JSONObject().put("events", page)
                .put("next_cursor", from + 12 < events.size() ? "o" + (from + 12) : JSONObject.NULL);
    }

    static Object audio(Call call) throws Exception {
        for (JSONObject event : of(Account.of(call))) {
            if (event.getString("id").equals(call.identifier) && event.getBoolean("audio_available")) {
                call.exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                return Files.readAllBytes(audioFile(event));
            }
        }
        throw new Refusal(404, "event_missing");
    }

    static byte[] resultOf(JSONObject event) {
        return event.optJSONObject("result").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The account's event id, else 404. */
    static JSONObject mine(Call call) throws Exception {
        for (JSONObject event : of(Account.of(call))) if (event.getString("id").equals(call.identifier)) return event;
        throw new Refusal(404, "event_missing");
    }

    static Object result(Call call) throws Exception {
        return resultOf(mine(call));
    }

    static Object deliveries(Call call) throws Exception {
        List<JSONObject> phone = new ArrayList<>();
        for (JSONObject event : of(Account.of(call))) if ("phone".equals(event.optString("storage_mode"))) phone.add(event);
        int from = call.identifier.isEmpty() ? 0 : Integer.parseInt(call.identifier.substring(1));
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(phone.size(), from + 50); i++) {
            JSONObject event = phone.get(i);
            JSONObject delivery = event.optJSONObject("delivery");
            if (delivery == null) delivery = new JSONObject();
            if (!delivery.has("audio")) delivery.put("audio", new JSONObject().put("sha256", event.optString("audio_sha256"))
                    .put("size_bytes", Files.exists(audioFile(event)) ? Files.size(audioFile(event)) : 0));
            byte[] result = resultOf(event);
            if (!delivery.has("result")) delivery.put("result", new JSONObject().put("sha256", Clips.sha(result)).put("size_bytes", result.length));
            event.put("delivery", delivery.put("storage_mode", "phone")
                    .put("phase", event.has("acknowledged_at") ? "acknowledged" : "ready"));
            page.put(event);
        }
        return new JSONObject().put("schema_version", 1).put("reconcile", "full").put("events", page)
                .put("next_cursor", from + 50 < phone.size() ? "o" + (from + 50) : JSONObject.NULL);
    }

    /** Rewrites the stored event of this id with change applied, or drops it when change is null. */
    interface Change { void apply(JSONObject event) throws Exception; }

    static void store(String id, Change change) throws Exception {
        JSONObject all = read("events.json");
        JSONArray events = CloudStandIn.array(all, "events"), kept = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (!event.optString("id").equals(id)) kept.put(event);
            else if (change != null) { change.apply(event); kept.put(event); }
        }
        write("events.json", all.put("events", kept));
    }

    static Object acknowledge(Call call) throws Exception {
        JSONObject event = mine(call);
        if (!call.body.optString("audio_sha256").equals(event.optString("audio_sha256"))
                || !call.body.optString("result_sha256").equals(Clips.sha(resultOf(event))))
            throw new Refusal(409, "delivery_receipt_mismatch");
        String at = CloudStandIn.iso(System.currentTimeMillis());
        store(call.identifier, stored -> stored.put("acknowledged_at", at));
        return new JSONObject().put("schema_version", 1).put("event_id", call.identifier)
                .put("deleted", false).put("acknowledged_at", at);
    }

    static Object delete(Call call) throws Exception {
        JSONObject event = mine(call);
        store(call.identifier, null);
        Files.deleteIfExists(audioFile(event));
        return new JSONObject().put("schema_version", 1).put("event_id", call.identifier).put("deleted", true)
                .put("deleted_at", CloudStandIn.iso(System.currentTimeMillis()));
    }

    /** A month of events, two a day, with their audio in the cloud. */
    static void seed() throws Exception {
        String device = read("accounts.json").getJSONArray("accounts").getJSONObject(0)
                .getJSONArray("devices").getString(0);
        JSONArray events = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        Files.createDirectories(CloudStandIn.data.resolve("cloud-audio"));
        for (int i = 0; i < 60; i++) {
            String[] sound = SOUNDS[i % SOUNDS.length];
            JSONObject event = event(UUID.randomUUID().toString(), device, now - i * 43_200L - 3_600, sound[0], sound[1], "cloud");
            // The most recent barks and howls were analysed for the phone, which keeps them.
            if (i < 12 && i % 6 < 2) event.put("storage_mode", "phone");
            Files.write(audioFile(event), Clips.wav(300 + 50 * (i % 12), 9000));
            events.put(event);
        }
        write("events.json", new JSONObject().put("events", events));
    }

    public static JSONObject event(String id, String device, long captured, String label, String group, String location) throws Exception {
        return new JSONObject().put("id", id).put("device_id", device)
                .put("captured_at", Instant.ofEpochSecond(captured).toString()).put("duration_ms", 10_000)
                .put("state", "succeeded").put("audio_location", location).put("room", "Salon")
                .put("result", new JSONObject().put("label", label).put("group", group).put("score", 0.9)
                        .put("classes", new JSONArray().put(new JSONObject().put("name", label).put("score", 0.9))))
                .put("review_status", "unreviewed").put("review_revision", 0);
    }
}
