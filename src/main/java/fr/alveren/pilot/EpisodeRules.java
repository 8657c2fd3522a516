/*
 * Validates episode inputs: it filters timestamps by period, cleans source labels, and parses a
 * WAV byte array into a duration, using u32 and tag to read little-endian sizes and four-byte
 * chunk identifiers.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;

final class EpisodeRules {
    static boolean inPeriod(String createdAt, int period, LocalDate today, ZoneId zone) {
        if (period == 3) return true;
        try {
            LocalDate day = OffsetDateTime.parse(createdAt).atZoneSameInstant(zone).toLocalDate();
            // Period 0 is today only and 1 is the last seven days including today, so on the 10th
            // it starts on the 4th. Any other value covers the month so far, and period 3 skips
            // parsing entirely.
            LocalDate start = period == 0 ? today
                    : period == 1 ? today.minusDays(6) : today.withDayOfMonth(1);
            return !day.isBefore(start) && !day.isAfter(today);
        } catch (Exception unused) {
            // Unparsable timestamps count as outside the period.
            return false;
        }
    }

    static String sourceLabel(String raw) throws IOException {
        // NFD plus mark removal turns "É" into "E"; other disallowed characters become single
        // spaces.
        String value = Normalizer.normalize(raw, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .replaceAll("[^A-Za-z0-9_.: -]", " ")
                .trim()
                .replaceAll(" +", " ");
        if (value.isEmpty() || value.length() > 96) throw new IOException("Invalid source");
        return value;
    }

    static long u32(byte[] bytes, int offset) {
        // Masking with 255L prevents sign extension, so bytes FF 00 00 00 read as 255.
        return (bytes[offset] & 255L)
                | ((bytes[offset + 1] & 255L) << 8)
                | ((bytes[offset + 2] & 255L) << 16)
                | ((bytes[offset + 3] & 255L) << 24);
    }

    private static boolean tag(byte[] bytes, int offset, String expected) {
        for (int i = 0; i < 4; i++) {
            if (bytes[offset + i] != (byte) expected.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Returns the duration in milliseconds, or throws IOException. Only 16 kHz mono
     * PCM16 is accepted.
     */
    static int wavDuration(byte[] bytes) throws IOException {
        // The RIFF size must equal the length minus 8, so extra or missing bytes fail early.
        if (bytes.length < 44 || bytes.length > PhoneArchive.MAX_AUDIO
                || !tag(bytes, 0, "RIFF") || !tag(bytes, 8, "WAVE")
                || u32(bytes, 4) != bytes.length - 8) {
            throw new IOException("WAV invalide");
        }
        int cursor = 12;
        boolean format = false;
        long data = 0;
        while (cursor + 8 <= bytes.length) {
            long size = u32(bytes, cursor + 4);
            if (size > bytes.length - cursor - 8) throw new IOException("WAV tronqué");
            if (tag(bytes, cursor, "fmt ")) {
                // Requires PCM format 1, one channel, 16000 Hz, 32000 bytes/s, 2-byte frames and
                // 16 bits per sample; a second fmt chunk fails.
                if (format || size < 16
                        || bytes[cursor + 8] != 1 || bytes[cursor + 9] != 0
                        || bytes[cursor + 10] != 1 || bytes[cursor + 11] != 0
                        || u32(bytes, cursor + 12) != 16_000
                        || u32(bytes, cursor + 16) != 32_000
                        || bytes[cursor + 20] != 2 || bytes[cursor + 21] != 0
                        || bytes[cursor + 22] != 16 || bytes[cursor + 23] != 0) {
                    throw new IOException("WAV PCM16 mono 16 kHz requis");
                }
                format = true;
            }
            if (tag(bytes, cursor, "data")) {
                if (data != 0 || size == 0 || size % 2 != 0) {
                    throw new IOException("Données WAV invalides");
                }
                data = size;
            }
            // Also skips the pad byte after odd-sized chunks.
            cursor += 8 + size + size % 2;
            if (cursor > bytes.length) throw new IOException("WAV tronqué");
        }
        // The chunks must end exactly at the end of the array.
        if (cursor != bytes.length) throw new IOException("WAV tronqué");
        // 3200 and 960000 bytes are 0.1 s and 30 s at 32000 bytes/s, so 64000 bytes would return
        // 64000 * 1000 / 32000 = 2000 ms.
        if (!format || data < 3_200 || data > 960_000) {
            throw new IOException("Extrait de 0,1 à 30 secondes requis");
        }
        return (int) (data * 1_000 / 32_000);
    }
}
