/*
 * Part of the box stand-in: the clips it records, as the box keeps them on its SD card: a 16 kHz
 * mono WAV of ten seconds (320 044 bytes) and its NYSD1 manifest, in the folder box-sd of the
 * stand-ins' data folder. Ids start with the capture time, so they sort as the clips were made.
 */
package fr.alveren.standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class Clips {
    static final SecureRandom RANDOM = new SecureRandom();

    private Clips() {}

    /** Ten seconds of a tone at frequency with a little noise, its loudest sample at peak. */
    public static byte[] wav(double frequency, int peak) {
        ByteBuffer out = ByteBuffer.allocate(320_044).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46464952).putInt(320_036).putInt(0x45564157).putInt(0x20746d66).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16_000).putInt(32_000)
                .putShort((short) 2).putShort((short) 16).putInt(0x61746164).putInt(320_000);
        for (int i = 0; i < 160_000; i++) {
            double value = 0.9 * Math.sin(2 * Math.PI * frequency * i / 16_000.0) + 0.1 * (RANDOM.nextDouble() * 2 - 1);
            out.putShort((short) Math.round(value * peak));
        }
        return out.array();
    }

    public static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static String manifest(String id, long captured, String sha) {
        return "NYSD1\n" + id + "\n" + captured + "\n10000\n320044\n" + sha + "\n";
    }

    /** Writes a new clip captured at the given second into folder and returns its id. */
    public static String write(Path folder, long captured, double frequency, int peak) throws Exception {
        String id = String.format("%08x-%04x-4%03x-%04x-%012x", captured, RANDOM.nextInt(0x10000),
                RANDOM.nextInt(0x1000), 0x8000 | RANDOM.nextInt(0x4000), RANDOM.nextLong() & 0xffffffffffffL);
        byte[] audio = wav(frequency, peak);
        Files.createDirectories(folder);
        Files.write(folder.resolve(id + ".wav"), audio);
        Files.write(folder.resolve(id + ".nysd"), manifest(id, captured, sha(audio)).getBytes(StandardCharsets.US_ASCII));
        return id;
    }

    /** The manifests in folder, sorted by id. */
    public static List<String> manifests(Path folder) throws Exception {
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(folder)) return out;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                if (file.toString().endsWith(".nysd")) out.add(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII));
            }
        }
        return out;
    }

    /**
     * A page of a card's listing, as the box and the cloud give it: up to 16 manifests whose ids
     * come after the cursor ("" for the first page), and next, the last id while more follow.
     */
    public static org.json.JSONObject page(List<String> manifests, String after) throws Exception {
        org.json.JSONArray entries = new org.json.JSONArray();
        String next = "";
        for (String manifest : manifests) {
            String id = manifest.split("\n")[1];
            if (id.compareTo(after) <= 0) continue;
            if (entries.length() == 16) { next = entries.getString(15).split("\n")[1]; break; }
            entries.put(manifest);
        }
        return new org.json.JSONObject().put("entries", entries).put("next", next);
    }
}
