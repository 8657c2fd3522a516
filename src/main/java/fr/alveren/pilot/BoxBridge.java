/*
 * Talks to a capture box with newline-terminated "ALVEREN1" commands and reads back a framed PCM
 * stream. captureStream sends START, then reads exactly 500 frames, each a 24-byte header and 1280
 * bytes of payload. Each frame's format fields, sequence continuity and checksum are checked
 * before the payload is kept. It then sends STOP and wraps the audio in a WAV header. readHeader
 * resynchronises on a magic marker, readExact fills fixed lengths, and line reads bounded text
 * replies.
 */
package fr.alveren.pilot;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class BoxBridge {
    static byte[] capture(String host, String secret) throws IOException {
        // Always throws, without opening any connection.
        throw new IOException("Legacy plaintext LAN disabled; use the secure SD transport");
    }

    static byte[] captureStream(InputStream raw, OutputStream requests) throws IOException {
        send(requests, "START");
        // 640_000 bytes is exactly 500 frames × 1280 bytes, so the buffer never grows.
        ByteArrayOutputStream out = new ByteArrayOutputStream(640_000);
        // The 15-second deadline covers the whole capture. last = -1 means no frame has arrived
        // yet, so the first sequence number is accepted as given.
        long deadline = System.nanoTime() + 15_000_000_000L; long last = -1;
        try {
            for (int frame = 0; frame < 500; ++frame) {
                if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline)
                    throw new IOException("Box capture deadline");
                byte[] header = readHeader(raw);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                // Bytes 4–7 must hold fixed values, the int at offset 8 must be 16000 (the sample
                // rate wav writes), the short at 16 must be 320, and bit 0 of the short at 18 must
                // be clear.
                if (header[4] != 2 || header[5] != 1 || header[6] != 2 || header[7] != 16 ||
                        h.getInt(8) != 16_000 || h.getShort(16) != 320 || (h.getShort(18) & 1) != 0)
                    throw new IOException("Box stream integrity");
                long sequence = Integer.toUnsignedLong(h.getInt(0xc));
                if (last != -1 && sequence != last) throw new IOException("Box frame gap");
                // The expected sequence advances by 320 per frame and wraps at 2^32: 0xFFFFFF00 +
                // 320 becomes 0x40. 320 matches 1280 payload bytes at the 4-byte block align
                // written by wav.
                last = (sequence + 320) & 0xffff_ffffL;
                // FNV-1a over the first 20 header bytes and the payload, compared with the header checksum
                byte[] pcm = readExact(raw, 1280); long hash = 2166136261L;
                // Hashing stops at header byte 19, so the checksum field at offset 20 is not part
                // of its own hash. The mask keeps the value to 32 bits.
                for (int i = 0; i < 20; ++i) hash = ((hash ^ (header[i] & 255)) * 16777619L) & 0xffff_ffffL;
                for (byte b : pcm) hash = ((hash ^ (b & 255)) * 16777619L) & 0xffff_ffffL;
                if (hash != Integer.toUnsignedLong(h.getInt(20)))
                    throw new IOException("Box checksum");
                out.write(pcm);
            }
        } catch (Throwable failure) {
            // STOP is sent on failure as well. Send errors are ignored so that the capture error
            // is the one propagated.
            try { send(requests, "STOP"); } catch (IOException ignored) { }
            throw failure;
        }
        try { send(requests, "STOP"); } catch (IOException ignored) { }
        // Reaching here means all 500 frames passed, so the PCM is always 640000 bytes.
        return wav(out.toByteArray());
    }

    static void send(OutputStream out, String command) throws IOException {
        out.write(("ALVEREN1 " + command + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    static String line(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int raw; (raw = input.read()) != -1;) {
            // blank lines before a reply are skipped
            if (raw == '\n') { if (line.size() > 0) break; continue; }
            // A reply may hold at most 200 bytes, and the 201st non-newline byte throws.
            if (line.size() >= 200) throw new IOException("Box reply limit");
            line.write(raw);
        }
        // trim also strips a trailing carriage return.
        return line.toString("US-ASCII").trim();
    }

    static byte[] readHeader(InputStream input) throws IOException {
        byte[] m = {'N','Y','Z','1'}; int k = 0, scanned = 0;
        while (k < m.length) {
            int raw = input.read();
            if (raw < 0) throw new EOFException();
            if (++scanned > 256) throw new IOException("Box did not start");
            // On a mismatch, a byte equal to 'N' restarts the match at position 1, so "NNYZ1" is
            // still found. At most 256 bytes, marker included, are scanned.
            k = raw == m[k] ? k + 1 : raw == m[0] ? 1 : 0;
        }
        byte[] header = new byte[24];
        System.arraycopy(m, 0, header, 0, m.length);
        System.arraycopy(readExact(input, 20), 0, header, m.length, 20);
        return header;
    }

    static byte[] readExact(InputStream input, int length) throws IOException {
        byte[] data = new byte[length]; int offset = 0;
        while (offset < length) {
            int read = input.read(data, offset, length - offset);
            // read may return fewer bytes than requested, so the loop continues until the length
            // is filled. An early end of stream throws instead of returning a short array.
            if (read < 0) throw new EOFException();
            offset += read;
        }
        return data;
    }

    static byte[] wav(byte[] pcm) {
        ByteBuffer out = ByteBuffer.allocate(pcm.length + 44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the PCM length plus 36. The format chunk declares PCM format 1, 2
        // channels, 16000 Hz, byte rate 64000 (16000 × 4), block align 4 and 16 bits per sample.
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length + 36)
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
            .putShort((short) 2).putInt(16_000).putInt(64_000).putShort((short) 4).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return out.array();
    }
}
