/*
 * Stand-in for the cloud service and the update server, which cannot be had here: one HTTPS
 * server on 127.0.0.1:443 that answers for service.example and mcp.acme.example. Every answer is
 * computed from the JSON files of its data folder (accounts, sessions, outbox), which a user can
 * edit while it runs. It "sends" an e-mail code by appending it to outbox.txt.
 * Run: java fr.alveren.standin.CloudStandIn DATA_FOLDER KEYSTORE.p12 PASSWORD
 */
package fr.alveren.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStandIn {
    /** A reply other than 200: its status and error code. */
    static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String code) { super(code); this.status = status; }
    }

    /** One request as a route sees it. */
    static final class Call {
        final String method, identifier, bearer;
        final JSONObject body;
        final HttpExchange exchange;
        Call(HttpExchange exchange, String identifier, JSONObject body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.identifier = identifier;
            this.body = body;
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            this.bearer = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7) : "";
        }
    }

    interface Route { Object answer(Call call) throws Exception; }

    static final SecureRandom RANDOM = new SecureRandom();
    static Path data;
    /** Operation name under /alveren/v1/ to its route; other paths go to the prefix routes. */
    static final Map<String, Route> ROUTES = new HashMap<>();
    static final Map<String, Route> PREFIXES = new HashMap<>();

    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { keys.load(in, args[2].toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(8));
        Account.install();
        Push.install();
        Device.install();
        RemoteSd.install();
        Events.install();
        Downloads.install();
        Library.install();
        server.createContext("/", CloudStandIn::handle);
        server.start();
        System.out.println("cloud stand-in on https://127.0.0.1:443, data in " + data);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject()
                    : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            Route route = null;
            String identifier = "";
            if (path.startsWith("/alveren/v1/")) {
                String[] parts = path.substring(12).split("/", 2);
                route = ROUTES.get(parts[0]);
                identifier = parts.length > 1 ? parts[1] : "";
            }
            for (Map.Entry<String, Route> prefix : PREFIXES.entrySet()) {
                if (route == null && path.startsWith(prefix.getKey())) {
                    route = prefix.getValue();
                    identifier = path.substring(prefix.getKey().length());
                }
            }
            if (route == null) throw new Refusal(404, "not_found");
            Call call = new Call(exchange, identifier, body);
            // Downloads stream for long and only read; every other route runs alone.
            if (path.startsWith("/downloads/")) answer = route.answer(call);
            else synchronized (CloudStandIn.class) { answer = route.answer(call); }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"error\":\"" + refusal.getMessage() + "\"}";
        } catch (Exception failure) {
            failure.printStackTrace();
            status = 500;
            answer = "{\"error\":\"stand_in_failure\"}";
        }
        if (answer == null) return; // the route has answered itself
        byte[] bytes = (answer instanceof byte[]) ? (byte[]) answer
                : answer.toString().getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type",
                    answer instanceof byte[] ? "application/octet-stream" : "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    // ---- the data folder ----

    static JSONObject read(String name) throws Exception {
        Path file = data.resolve(name);
        if (!Files.exists(file)) return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    static void write(String name, JSONObject value) throws Exception {
        Path next = data.resolve(name + ".next");
        Files.write(next, value.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(next, data.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    static void append(String name, String line) throws IOException {
        Files.write(data.resolve(name), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---- small helpers ----

    static String token(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String sha(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static byte[] hmac(String secret, byte[] value) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(value);
    }

    static String iso(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    static JSONArray array(JSONObject object, String key) {
        JSONArray value = object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }
}
