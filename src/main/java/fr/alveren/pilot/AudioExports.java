/*
 * Writes validated WAV bytes to an export target in 32 KiB chunks, and publishes only after the
 * whole buffer has been written, flushed and, for file streams, synced. Any failure calls abort
 * instead of publish. The caller's audio array is zeroed on every path, so its contents cannot be
 * reused after copy returns.
 */
package fr.alveren.pilot;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

final class AudioExports {
    interface Target {
        OutputStream open() throws Exception;
        void publish() throws Exception;
        void abort() throws Exception;
    }

    static void copy(byte[] audio, Target target) throws Exception {
        try {
            // Validates the bytes as WAV before the target is opened. The returned duration is
            // discarded, and a failure here still calls abort.
            EpisodeRules.wavDuration(audio);
            try (OutputStream out = target.open()) {
                if (out == null) throw new IOException("export_target");
                // A 70000-byte buffer is written as 32768, 32768 and 2464 bytes. The interrupt
                // check between chunks lets a cancelled thread stop partway.
                for (int offset = 0; offset < audio.length; offset += 32_768) {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedIOException("export_cancelled");
                    out.write(audio, offset, Math.min(32_768, audio.length - offset));
                }
                out.flush();
                // sync forces file-backed output to storage before publish can expose it.
                if (out instanceof FileOutputStream) ((FileOutputStream) out).getFD().sync();
            }
            // publish runs only after try-with-resources has closed the stream.
            target.publish();
        } catch (Throwable failure) {
            // Errors from abort are swallowed so that the original failure is the one rethrown.
            try { target.abort(); } catch (Exception ignored) {}
            Arrays.fill(audio, (byte) 0);
            throw failure;
        }
        Arrays.fill(audio, (byte) 0);
    }
}
