/*
 * Part of the cloud stand-in: the account routes (start and finish of an e-mail code, google,
 * refresh, logout) and the bearer check the other routes use. Accounts are in accounts.json,
 * sessions and pending codes in sessions.json, the Google stand-in's key in google.json.
 */
package fr.alveren.standin;

import static fr.alveren.standin.CloudStandIn.ROUTES;
import static fr.alveren.standin.CloudStandIn.read;
import static fr.alveren.standin.CloudStandIn.write;

import fr.alveren.standin.CloudStandIn.Call;
import fr.alveren.standin.CloudStandIn.Refusal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class Account {
    static final int ACCESS_SECONDS = 3600;
    static final long REFRESH_MILLIS = 30L * 24 * 3600 * 1000;

    static void install() {
        ROUTES.put("start", Account::start);
        ROUTES.put("finish", Account::finish);
        ROUTES.put("google", Account::google);
        ROUTES.put("refresh", Account::refresh);
        ROUTES.put("logout", Account::logout);
    }

    static JSONObject byEmail(String email) throws Exception {
        JSONArray accounts = read("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equalsIgnoreCase(email.trim()))
                return accounts.getJSONObject(i);
        }
        throw new Refusal(403, "pilot_account_required");
    }

    static JSONObject byId(String id) throws Exception {
        JSONArray accounts = read("accounts.json").getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("id").equals(id)) return accounts.getJSONObject(i);
        }
        throw new Refusal(401, "session_invalid");
    }

    /** The account of a live access token, else 401. */
    static JSONObject of(Call call) throws Exception {
        JSONObject session = read("sessions.json").optJSONObject("access");
        JSONObject entry = session == null ? null : session.optJSONObject(call.bearer);
        if (call.bearer.isEmpty() || entry == null || entry.getLong("expires") <= System.currentTimeMillis())
            throw new Refusal(401, "session_invalid");
        return byId(entry.getString("account"));
    }

    static Object start(Call call) throws Exception {
        JSONObject account = byEmail(call.body.getString("email"));
        String binding = call.body.getString("binding");
        JSONObject sessions = read("sessions.json");
        String challenge = CloudStandIn.token(32);
        String code = String.format("%06d", CloudStandIn.RANDOM.nextInt(1_000_000));
        JSONObject challenges = sessions.optJSONObject("challenges");
        if (challenges == null) sessions.put("challenges", challenges = new JSONObject());
        challenges.put(challenge, new JSONObject().put("account", account.getString("id"))
                .put("code", code).put("binding", binding)
                .put("expires", System.currentTimeMillis() + 600_000L));
        write("sessions.json", sessions);
        CloudStandIn.append("outbox.txt", account.getString("email") + " " + code);
        return new JSONObject().put("challenge_id", challenge).put("expires_in", 600);
    }

    static Object finish(Call call) throws Exception {
        JSONObject sessions = read("sessions.json");
        JSONObject challenges = sessions.optJSONObject("challenges");
        String id = call.body.getString("challenge_id");
        JSONObject challenge = challenges == null ? null : challenges.optJSONObject(id);
        if (challenge == null || challenge.getLong("expires") <= System.currentTimeMillis()
                || !challenge.getString("binding").equals(call.body.getString("binding")))
            throw new Refusal(400, "login_request_expired");
        if (!challenge.getString("code").equals(call.body.getString("code").trim()))
            throw new Refusal(401, "code_invalid");
        challenges.remove(id);
        return open(sessions, challenge.getString("account"));
    }

    /** Checks the Google stand-in's ID token: payload.signature, HMAC-SHA256 under google.json's key. */
    static Object google(Call call) throws Exception {
        JSONObject google = read("google.json");
        String[] parts = call.body.getString("id_token").split("\\.");
        // A real Google ID token is a JWT of three dot-separated parts signed with Google's RSA
        // keys; this route takes only two parts, a payload and its HMAC-SHA256 under the shared
        // secret in google.json, so a token issued by Google is always refused here with
        // google_token_invalid.
        if (parts.length != 2) throw new Refusal(401, "google_token_invalid");
        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        byte[] signature = Base64.getUrlDecoder().decode(parts[1]);
        if (!MessageDigest.isEqual(signature, CloudStandIn.hmac(google.getString("secret"), payload)))
            throw new Refusal(401, "google_token_invalid");
        JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (!claims.getString("aud").equals(google.getString("client_id"))
                || !claims.getString("nonce").equals(call.body.getString("nonce"))
                || claims.getLong("exp") * 1000 <= System.currentTimeMillis())
            throw new Refusal(401, "google_token_invalid");
        return open(read("sessions.json"), byEmail(claims.getString("email")).getString("id"));
    }

    static Object refresh(Call call) throws Exception {
        JSONObject sessions = read("sessions.json");
        JSONObject refresh = sessions.optJSONObject("refresh");
        String token = call.body.getString("refresh_token");
        JSONObject entry = refresh == null ? null : refresh.optJSONObject(token);
        if (entry == null) throw new Refusal(401, "refresh_invalid");
        if (entry.getLong("expires") <= System.currentTimeMillis()) throw new Refusal(401, "refresh_expired");
        refresh.remove(token);
        return open(sessions, entry.getString("account"));
    }

    static Object logout(Call call) throws Exception {
        JSONObject account = of(call);
        JSONObject sessions = read("sessions.json");
        sessions.getJSONObject("access").remove(call.bearer);
        JSONObject refresh = sessions.optJSONObject("refresh");
        String session = call.body.optString("device_session_id");
        if (refresh != null) {
            for (java.util.Iterator<String> keys = refresh.keys(); keys.hasNext(); ) {
                if (refresh.getJSONObject(keys.next()).getString("session").equals(session)) keys.remove();
            }
        }
        write("sessions.json", sessions);
        return new JSONObject().put("signed_out", true).put("account", account.getString("id"));
    }

    /** Opens a session for the account: a new access and refresh token. */
    static JSONObject open(JSONObject sessions, String accountId) throws Exception {
        JSONObject account = byId(accountId);
        long now = System.currentTimeMillis();
        String access = CloudStandIn.token(36), refresh = CloudStandIn.token(36);
        String session = "ds_" + CloudStandIn.token(12);
        if (sessions.optJSONObject("access") == null) sessions.put("access", new JSONObject());
        if (sessions.optJSONObject("refresh") == null) sessions.put("refresh", new JSONObject());
        sessions.getJSONObject("access").put(access, new JSONObject().put("account", accountId)
                .put("expires", now + ACCESS_SECONDS * 1000L));
        sessions.getJSONObject("refresh").put(refresh, new JSONObject().put("account", accountId)
                .put("expires", now + REFRESH_MILLIS).put("session", session));
        write("sessions.json", sessions);
        return new JSONObject().put("access_token", access).put("expires_in", ACCESS_SECONDS)
                .put("refresh_token", refresh).put("refresh_expires_at", CloudStandIn.iso(now + REFRESH_MILLIS))
                .put("device_session_id", session).put("user", accountId)
                .put("email", account.getString("email"));
    }
}
