/*
 * Test helper: the data folder of the servers' stand-ins that stubs/up started.
 */
package fr.alveren.pilot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;

final class StandIns {
    private StandIns() {}

    static Path data(String name) {
        return Paths.get(System.getProperty("alveren.stand-ins"), name);
    }

    static JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data(name)), StandardCharsets.UTF_8));
    }

    static void write(String name, JSONObject value) throws Exception {
        Files.write(data(name), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The last code the cloud stand-in "sent" by e-mail. */
    static String lastCode() throws Exception {
        List<String> lines = Files.readAllLines(data("outbox.txt"), StandardCharsets.UTF_8);
        String last = lines.get(lines.size() - 1);
        return last.substring(last.lastIndexOf(' ') + 1);
    }
}
