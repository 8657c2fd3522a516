/*
 * Downloads an update file in place, resuming from the bytes already on disk. The file is accepted
 * only if its length and SHA-256 match the expected values. download asks a Source for a reply
 * starting at the current file length. responseOffset checks the reply's status and Content-Range
 * against that request. The body is then copied in 32 KiB chunks until the size is reached or the
 * pause flag is set. Gate is a separate single-entry flag that callers can use to stop overlapping
 * runs.
 */
package fr.alveren.pilot;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resumable, size-checked and hash-verified update file download. */
final class UpdateFiles {
    /**
     * 32 MiB upper bound on update size. The 1024-byte lower bound is checked inline.
     */
    static final long MAX = 32L * 1024L * 1024L;

    static class Reply implements AutoCloseable {
        final int status; final long length; final String range; final InputStream body;
        Reply(int status, long length, String range, InputStream body) {
            this.status = status; this.length = length; this.range = range; this.body = body;
        }
        @Override public void close() throws IOException { body.close(); }
    }

    interface Source { Reply open(long offset) throws Exception; }
    interface Progress { void bytes(long bytes); }

    /**
     * enter succeeds for only one caller until leave is called. compareAndSet keeps this true
     * across threads.
     */
    static final class Gate {
        private final AtomicBoolean active = new AtomicBoolean();
        boolean active() { return active.get(); }
        boolean enter() { return active.compareAndSet(false, true); }
        void leave() { active.set(false); }
    }

    /**
     * Returns where the reply's body starts: 0 for a full 200 reply, or requested for a 206
     * covering exactly requested through the last byte. For example, total 5000 and requested 2000
     * need "bytes 2000-4999/5000" and, if a length is given, 3000. A negative length means unknown
     * and is not checked.
     */
    static long responseOffset(Reply reply, long requested, long total) throws IOException {
        if (total < 1024 || total > MAX || requested < 0 || requested > total)
            throw new IOException("update_size");
        if (reply.status == 200) {
            if (reply.length >= 0 && reply.length != total) throw new IOException("update_length");
            return 0;
        }
        // A 206 answering a request from offset 0 is rejected, so partial replies are accepted
        // only for resumes.
        if (reply.status != 206 || requested == 0) throw new IOException("update_http");
        // Each number is limited to 10 digits, so Long.parseLong cannot overflow.
        Matcher match = Pattern.compile("bytes ([0-9]{1,10})-([0-9]{1,10})/([0-9]{1,10})")
                .matcher(reply.range == null ? "" : reply.range);
        if (!match.matches()) throw new IOException("update_range");
        long range = Long.parseLong(match.group(1));
        long end = Long.parseLong(match.group(2));
        long announced = Long.parseLong(match.group(3));
        if (range != requested || announced != total || end != total - 1 ||
                reply.length >= 0 && reply.length != total - requested)
            throw new IOException("update_range");
        return requested;
    }

    static void download(File file, long size, String sha256, Source source,
                         AtomicBoolean pause, Progress progress) throws Exception {
        if (size < 1024 || size > MAX || !sha256.matches("[0-9a-f]{64}"))
            throw new IOException("update_metadata");
        if (pause.get()) throw new InterruptedIOException("update_paused");
        long partial = file.isFile() ? file.length() : 0;
        if (partial > size) throw new IOException("update_partial_size");
        // A file already at full size is only verified. A bad hash throws here without downloading
        // again.
        if (partial == size) { verify(file, size, sha256); return; }
        try (Reply reply = source.open(partial); RandomAccessFile output = new RandomAccessFile(file, "rw")) {
            long offset = responseOffset(reply, partial, size);
            // A 200 reply starts over, so the old partial bytes are cut off before writing.
            if (offset == 0) output.setLength(0L);
            output.seek(offset);
            byte[] buffer = new byte[32 * 1024];
            try {
                while (!pause.get() && offset < size) {
                    // Each read is capped at the bytes still missing, so the body cannot push the
                    // file past its size.
                    int read = reply.body.read(buffer, 0, (int) Math.min(32 * 1024L, size - offset));
                    if (read == -1) break;
                    // A zero-byte read is an error rather than a retry, so the loop cannot spin.
                    if (read <= 0) throw new IOException("update_empty_read");
                    if ((offset += read) > size) throw new IOException("update_overlong");
                    output.write(buffer, 0, read);
                    progress.bytes(offset);
                }
            } finally { output.getFD().sync(); }
            // A pause becomes InterruptedIOException and a short body becomes EOFException. Both
            // leave the partial file in place to resume from.
            if (pause.get()) throw new InterruptedIOException("update_paused");
            if (offset != size) throw new EOFException("update_interrupted");
        }
        verify(file, size, sha256);
    }

    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            for (byte[] buffer = new byte[32 * 1024];;) {
                int read = input.read(buffer);
                if (read == -1) break;
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder out = new StringBuilder();
        // value & 255 maps the signed byte to 0..255, so each byte prints as two lowercase hex
        // digits, matching the format download requires.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    static void verify(File file, long size, String sha256) throws Exception {
        if (!file.isFile() || file.length() != size || !sha(file).equals(sha256))
            throw new IOException("update_hash");
    }
}
