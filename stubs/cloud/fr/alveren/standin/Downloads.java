/*
 * Part of the cloud stand-in: the update server at https://mcp.acme.example/downloads/. It serves
 * the files of the data folder's downloads/ as they are: android-update.json (the raw update
 * manifest, in the format the native update_manifest reads) as application/json, and the APK it
 * names as application/vnd.android.package-archive, with byte ranges for a resumed download. The
 * rate in downloads/rate.txt (bytes a second), when present, slows the APK down; each APK request
 * is logged to downloads/requests.log as its status and range.
 */
package fr.alveren.standin;

import static fr.alveren.standin.CloudStandIn.PREFIXES;

import fr.alveren.standin.CloudStandIn.Call;
import fr.alveren.standin.CloudStandIn.Refusal;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class Downloads {
    static void install() {
        PREFIXES.put("/downloads/", Downloads::serve);
    }

    static Object serve(Call call) throws Exception {
        Path folder = CloudStandIn.data.resolve("downloads");
        Path file = folder.resolve(call.identifier).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) throw new Refusal(404, "not_found");
        byte[] bytes = Files.readAllBytes(file);
        if (file.toString().endsWith(".json")) {
            call.exchange.getResponseHeaders().set("Content-Type", "application/json");
            return bytes;
        }
        String range = call.exchange.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
        int status = from > 0 ? 206 : 200;
        CloudStandIn.append("downloads/requests.log", status + " " + (range == null ? "-" : range));
        call.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (status == 206) call.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        Path rate = folder.resolve("rate.txt");
        int perSecond = Files.exists(rate) ? Integer.parseInt(new String(Files.readAllBytes(rate), StandardCharsets.US_ASCII).trim()) : 0;
        call.exchange.sendResponseHeaders(status, bytes.length - from);
        try (OutputStream out = call.exchange.getResponseBody()) {
            for (int at = from; at < bytes.length; at += 16_384) {
                out.write(bytes, at, Math.min(16_384, bytes.length - at));
                out.flush();
                if (perSecond > 0) Thread.sleep(16_384_000L / perSecond);
            }
        }
        return null;
    }
}
