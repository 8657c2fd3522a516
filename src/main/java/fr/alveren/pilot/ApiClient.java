/*
 * Calls the cloud service: one HTTPS request per operation at
 * https://service.example/alveren/v1/<operation>[/<identifier>], with the bearer token when one is
 * given and the time limits of RequestBudget. A reply other than 200 throws Failure with the
 * body's error code; a request that got no answer throws TransportFailure, which tells whether the
 * request may already have reached the server.
 */
package fr.alveren.pilot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Holds no state: each call opens its own connection, uses it for one request and disconnects it
 * before returning or throwing.
 */
final class ApiClient {
    private static final String BASE = "https://service.example/alveren/v1/";

    private ApiClient() {}

    /**
     * A reply the server gave with a status other than 200. code is the body's error field, or
     * http_<status> when the body has none or is not JSON. retryAfterSeconds is 0 without a
     * numeric Retry-After header. The exception message is the code.
     */
    static final class Failure extends IOException {
        final int status;
        final String code;
        final int retryAfterSeconds;
        final String operation;

        Failure(int status, String code, int retryAfterSeconds, String operation) {
            super(code);
            this.status = status;
            this.code = code;
            this.retryAfterSeconds = retryAfterSeconds;
            this.operation = operation;
        }
    }

    /**
     * requestMayHaveBeenSent is false only when connect itself failed. Any later failure sets it:
     * writing the body, reading the status or reading the reply. A caller must then treat the
     * operation as possibly done.
     */
    static final class TransportFailure extends IOException {
        final boolean requestMayHaveBeenSent;

        TransportFailure(boolean requestMayHaveBeenSent, Throwable cause) {
            super("transport", cause);
            this.requestMayHaveBeenSent = requestMayHaveBeenSent;
        }
    }

    static JSONObject json(String operation, String identifier, String method, String bearer,
                           JSONObject body) throws Exception {
        // Caps the reply at 1_048_576 bytes (1 MiB) and decodes it as UTF-8. A body that is not a
        // JSON object makes the JSONObject constructor throw org.json's unchecked JSONException,
        // which is neither of the two failure types above.
        return new JSONObject(new String(request(operation, identifier, method, bearer, body,
                "application/json", "application/json", 1_048_576), StandardCharsets.UTF_8));
    }

    /**
     * An empty accept or contentType leaves the JSON default.
     */
    static byte[] request(String operation, String identifier, String method, String bearer,
                          JSONObject body, String accept, String contentType, int max)
            throws Exception {
        // URLEncoder form-encodes the identifier, so a slash becomes %2F and the identifier stays
        // one path segment. An empty identifier gives the bare operation path, as the first events
        // page and the refresh call use.
        String path = BASE + operation + (identifier.isEmpty() ? ""
                : "/" + URLEncoder.encode(identifier, "UTF-8"));
        HttpsURLConnection connection = (HttpsURLConnection) new URL(path).openConnection();
        // With redirects off, a 3xx reply reaches the status check and becomes a Failure such as
        // http_302 instead of being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(RequestBudget.connectMillis());
        // The read timeout applies to each blocking read separately. The guard armed below uses
        // the same per-operation budget with connection::disconnect, so it can cut the whole
        // exchange.
        connection.setReadTimeout(RequestBudget.totalMillis(operation));
        connection.setRequestMethod(method);
        if (!bearer.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        connection.setRequestProperty("Cache-Control", "no-store");
        connection.setRequestProperty("Accept", accept.isEmpty() ? "application/json" : accept);
        ScheduledFuture<?> guard = RequestBudget.arm(connection::disconnect,
                RequestBudget.totalMillis(operation));
        // The body is encoded once so its exact byte length can be declared. Fixed-length
        // streaming then sends it without the connection buffering the whole output first.
        byte[] encoded = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        if (encoded != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    contentType.isEmpty() ? "application/json" : contentType);
            connection.setFixedLengthStreamingMode(encoded.length);
        }
        // Only a failure to connect proves that the server never saw the request.
        boolean sent = false;
        try {
            connection.connect();
            // Set only after connect returns. From here on the server may have received the
            // request, even if writing the body or reading the reply fails.
            sent = true;
            if (encoded != null) {
                try (OutputStream output = connection.getOutputStream()) { output.write(encoded); }
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                // At most 8_192 bytes of the error body are read, and a missing error stream reads
                // as empty and keeps http_<status>. Example: a 429 with {"error":"rate_limited"}
                // and Retry-After: 30 throws Failure(429, "rate_limited", 30, operation).
                byte[] error = readBounded(connection.getErrorStream(), 8_192);
                String code = "http_" + status;
                try { code = new JSONObject(new String(error, StandardCharsets.UTF_8))
                        .optString("error", code); } catch (Exception ignored) { }
                // getHeaderFieldInt falls back to 0 when the header is absent or is not an
                // integer, such as the HTTP-date form.
                int retry = connection.getHeaderFieldInt("Retry-After", 0);
                throw new Failure(status, code, retry, operation);
            }
            return readBounded(connection.getInputStream(), max);
        } catch (Failure failure) {
            // Failure is itself an IOException, so it is caught and rethrown first. Otherwise the
            // clause below would wrap a server's refusal as a TransportFailure.
            throw failure;
        } catch (IOException failure) {
            throw new TransportFailure(sent, failure);
        } finally {
            // Cancelling without interrupting stops the pending disconnect from firing after the
            // request has ended. The connection is disconnected here on success and on failure
            // alike.
            guard.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * Writes one event's audio to file once its size and SHA-256 match what the server announced.
     */
    static void downloadSyncAudio(File file, String event, String bearer, long bytes, String sha)
            throws Exception {
        // The cap is the announced size, clamped to Integer.MAX_VALUE to fit the int parameter. A
        // longer reply fails in readBounded with response_too_large before the integrity check
        // runs. The empty contentType has no effect because no body is sent.
        byte[] audio = request("sync_audio", event, "GET", bearer, null, "audio/wav", "",
                (int) Math.min(bytes, Integer.MAX_VALUE));
        // A short reply or a hash mismatch throws before the file is opened, so a bad download
        // never reaches file.
        if (audio.length != bytes || !PhoneArchive.sha(audio).equals(sha))
            throw new IOException("sync_audio_integrity");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(audio);
            // Syncing the descriptor forces the bytes to storage before the method returns, not
            // only into the operating system's cache.
            output.getFD().sync();
        }
    }

    /**
     * Reads the whole stream, refusing more than max bytes; a null stream reads as empty.
     */
    static byte[] readBounded(InputStream input, int max) throws IOException {
        if (input == null) return new byte[0];
        // Both the given stream and the buffer are closed on every exit, including the size
        // failure.
        try (InputStream stream = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8_192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                // The bound is checked before each write, so nothing past max is ever buffered.
                // Example with max 8_192: a first read of 8_192 bytes passes (0 + 8_192), and one
                // more byte fails (8_192 + 1 > 8_192).
                if (out.size() + count > max) throw new IOException("response_too_large");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
