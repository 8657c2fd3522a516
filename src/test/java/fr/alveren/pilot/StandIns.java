/*
 * Test helper: the data folder of the servers' stand-ins that stubs/up started.
 */
package fr.alveren.pilot;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class StandIns {
    private StandIns() {}

    /** Lays the data folder anew from stubs/data and the update server's files, as stubs/up did. */
    static void reset() throws Exception {
        Path folder = data("");
        try (java.util.stream.Stream<Path> files = Files.walk(folder)) {
            // nsd.json is the running box stand-in's advertisement.
            files.sorted(java.util.Comparator.reverseOrder())
                    .filter(file -> !file.equals(folder) && !file.endsWith("nsd.json"))
                    .forEach(file -> file.toFile().delete());
        }
        for (Path source : new Path[] {Paths.get("stubs/data"), Paths.get("target/stubs/downloads").getParent()}) {
            try (java.util.stream.Stream<Path> seeds = Files.walk(source.resolve(source.endsWith("stubs") ? "downloads" : ""))) {
                for (Path seed : (Iterable<Path>) seeds::iterator) {
                    Path target = folder.resolve(source.relativize(seed).toString());
                    if (!Files.exists(target)) Files.copy(seed, target);
                }
            }
        }
    }

    static Path data(String name) {
        return Paths.get(System.getProperty("alveren.stand-ins"), name);
    }

    static JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data(name)), StandardCharsets.UTF_8));
    }

    /** Replaces a data file at once, as the stand-ins read them while they run. */
    static void write(String name, JSONObject value) throws Exception {
        Path next = data(name + ".test");
        Files.write(next, value.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(next, data(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    static int clips() throws Exception {
        try (java.util.stream.Stream<Path> files = Files.list(data("box-sd"))) {
            return (int) files.filter(file -> file.toString().endsWith(".nysd")).count();
        } catch (java.nio.file.NoSuchFileException none) {
            return 0;
        }
    }

    /** Asks the cloud stand-in for something only the host does, such as sending a push. */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://service.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The last code the cloud stand-in "sent" by e-mail. */
    static String lastCode() throws Exception {
        List<String> lines = Files.readAllLines(data("outbox.txt"), StandardCharsets.UTF_8);
        String last = lines.get(lines.size() - 1);
        return last.substring(last.lastIndexOf(' ') + 1);
    }
}
