/*
 * Part of the cloud stand-in: the box's SD card reached through the cloud, as jobs the box
 * answers, under /alveren/v1/remote-sd/<device>/jobs and /v1/remote-sd/<device>/jobs. POST a job
 * (kind list: 16 manifests after the cursor "after", and "next"; kind audio: one clip by id and
 * sha256), GET it until it is ready with its payload, GET .../audio for the WAV, DELETE it. The
 * card is the box stand-in's folder box-sd; the bearer must be a live session of the account
 * that owns the device. Listening links live under .../shares (kept in shares.json): POST makes
 * one for manifests the cloud has seen listed (else 409 catalogue_refresh_required), at most five
 * live ones a device (else 429 share_limit), for 24 hours; GET lists the live ones; DELETE
 * revokes one.
 */
package fr.alveren.standin;

import static fr.alveren.standin.CloudStandIn.PREFIXES;
import static fr.alveren.standin.CloudStandIn.ROUTES;

import fr.alveren.standin.CloudStandIn.Call;
import fr.alveren.standin.CloudStandIn.Refusal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteSd {
    /** The jobs under way, by id: their device, state and payload or clip. */
    static final Map<String, JSONObject> JOBS = new HashMap<>();
    /** The manifests each device's list jobs have shown. */
    static final Map<String, java.util.Set<String>> LISTED = new HashMap<>();

    static void install() {
        ROUTES.put("remote-sd", RemoteSd::route);
        PREFIXES.put("/v1/remote-sd/", RemoteSd::route);
    }

    static Path card() { return CloudStandIn.data.resolve("box-sd"); }

    static Object route(Call call) throws Exception {
        String device = Device.owned(call);
        String[] path = call.identifier.split("/");
        if (path.length >= 2 && path[1].equals("shares")) return shares(device, path, call);
        if (path.length < 2 || !path[1].equals("jobs")) throw new Refusal(404, "not_found");
        if (path.length == 2 && call.method.equals("POST")) return create(device, call.body);
        JSONObject job = path.length > 2 ? JOBS.get(path[2]) : null;
        if (job == null || !job.getString("device").equals(device)) throw new Refusal(404, "job_missing");
        if (path.length == 4 && path[3].equals("audio")) {
            call.exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            return Files.readAllBytes(card().resolve(job.getString("event_id") + ".wav"));
        }
        if (call.method.equals("DELETE")) {
            JOBS.remove(path[2]);
            return new JSONObject().put("job_id", path[2]).put("deleted", true);
        }
        JSONObject state = new JSONObject().put("job_id", path[2]).put("state", job.getString("state"));
        if (job.has("payload")) state.put("payload", job.getJSONObject("payload"));
        return state;
    }

    static JSONObject create(String device, JSONObject spec) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject job = new JSONObject().put("device", device).put("state", "ready");
        switch (spec.getString("kind")) {
            case "list": {
                JSONObject page = Clips.page(Clips.manifests(card()), spec.optString("after"));
                for (int i = 0; i < page.getJSONArray("entries").length(); i++)
                    LISTED.computeIfAbsent(device, any -> new java.util.HashSet<>()).add(page.getJSONArray("entries").getString(i));
                job.put("payload", page);
                break;
            }
            case "audio": {
                String event = spec.getString("event_id");
                if (!event.matches("[0-9a-f-]{36}") || !Files.exists(card().resolve(event + ".wav"))) job.put("state", "failed");
                job.put("event_id", event);
                break;
            }
            default: throw new Refusal(400, "job_kind");
        }
        JOBS.put(id, job);
        return new JSONObject().put("job_id", id);
    }

    static Object shares(String device, String[] path, Call call) throws Exception {
        JSONObject all = CloudStandIn.read("shares.json");
        JSONObject links = all.optJSONObject(device);
        if (links == null) all.put(device, links = new JSONObject());
        long now = System.currentTimeMillis() / 1000;
        JSONArray live = new JSONArray();
        for (java.util.Iterator<String> ids = links.keys(); ids.hasNext(); ) {
            JSONObject link = links.getJSONObject(ids.next());
            if (link.getLong("expires_at") > now) live.put(link);
        }
        if (call.method.equals("GET")) return new JSONObject().put("shares", live);
        if (call.method.equals("DELETE") && path.length == 3) {
            if (links.remove(path[2]) == null) throw new Refusal(404, "share_missing");
            CloudStandIn.write("shares.json", all);
            return new JSONObject().put("share_id", path[2]).put("deleted", true);
        }
        JSONArray entries = call.body.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (!LISTED.getOrDefault(device, java.util.Set.of()).contains(entries.getString(i)))
                throw new Refusal(409, "catalogue_refresh_required");
        }
        if (live.length() >= 5) throw new Refusal(429, "share_limit");
        String id = UUID.randomUUID().toString();
        JSONObject link = new JSONObject().put("share_id", id).put("count", entries.length())
                .put("created_at", now).put("expires_at", now + 86_400).put("entries", entries)
                .put("url", "https://service.example/v1/listen#" + CloudStandIn.token(32));
        links.put(id, link);
        CloudStandIn.write("shares.json", all);
        return link;
    }
}
