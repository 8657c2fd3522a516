/*
 * Keeps manually captured recordings in a PhoneArchive under root/audio, all under the owner
 * OWNER, plus per-recording review notes in root/annotations. Each recording is described by a
 * fixed text manifest parsed by Entry. importEntry copies the audio from a stream in one pass,
 * while importRemote pulls it in chunks of up to 16_384 bytes and can resume a partial file after
 * an interruption. Both check free space, exact length and WAV duration before committing manifest
 * and audio to the store, and both treat an identical manifest already stored as done. The public
 * methods are synchronized on the instance, so imports and annotation writes never interleave.
 */
package fr.alveren.pilot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class ManualArchive {
  /**
   * Reports usable bytes for a directory; the shorter constructor passes File::getUsableSpace.
   */
  interface Space {
    long available(File directory);
  }

  interface Fetcher {
    /**
     * Must return exactly length bytes starting at offset of the audio; importRemote rejects any
     * other length.
     */
    byte[] read(int offset, int length) throws Exception;
  }

  static final String OWNER = "local_manual";
  /**
   * A two-byte JSON object committed as the second payload of every manual record, together with
   * its own hash.
   */
  private static final byte[] EMPTY = "{}".getBytes(StandardCharsets.US_ASCII);

  static final class Entry {
    final String id;
    final long captured;
    final int duration;
    final long bytes;
    final String sha;
    final byte[] manifest;

    /**
     * The manifest is six newline-terminated lines, so splitting with limit -1 yields seven parts
     * with an empty last one; the raw bytes are kept for identity comparisons.
     */
    Entry(byte[] raw) throws IOException {
      manifest = raw.clone();
      final String[] lines = new String(raw, StandardCharsets.US_ASCII).split("\n", -1);
      if (lines.length != 7
          || !lines[0].equals("NYSD1")
          || !lines[1].matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")
          || !lines[5].matches("[0-9a-f]{64}")
          || !lines[6].isEmpty()) {
        throw new IOException("manual_manifest");
      }
      id = lines[1];
      sha = lines[5];
      try {
        captured = Long.parseLong(lines[2]);
        duration = Integer.parseInt(lines[3]);
        bytes = Long.parseLong(lines[4]);
      } catch (NumberFormatException failure) {
        throw new IOException("manual_manifest", failure);
      }
      // Rebuilding the text from the parsed values and comparing bytes rejects non-canonical
      // numbers: a captured field of 01767225600 parses, but it re-serializes without the leading
      // zero, so the manifest fails.
      if (captured < 1_767_225_600L
          || captured > 4_102_444_800L
          || duration != 10_000
          || bytes != 320_044L
          || !Arrays.equals(
              raw,
              ("NYSD1\n" + id + "\n" + captured + "\n" + duration + "\n" + bytes + "\n" + sha
                      + "\n")
                  .getBytes(StandardCharsets.US_ASCII))) {
        throw new IOException("manual_manifest");
      }
    }
  }

  private final PhoneArchive store;
  private final File annotations;
  private final PhoneArchive.DirectorySync sync;
  private final File audioRoot;
  private final Space space;

  ManualArchive(File root, PhoneArchive.DirectorySync directorySync) throws Exception {
    this(root, directorySync, File::getUsableSpace);
  }

  /**
   * mkdir creates a single level only, so the parent of root must already exist.
   */
  ManualArchive(File root, PhoneArchive.DirectorySync directorySync, Space availableSpace)
      throws Exception {
    space = availableSpace;
    sync = directorySync;
    if (!root.isDirectory() && !root.mkdir()) throw new IOException("manual_directory");
    audioRoot = new File(root, "audio");
    store = new PhoneArchive(audioRoot, directorySync);
    annotations = new File(root, "annotations");
    if (!annotations.isDirectory() && !annotations.mkdir()) throw new IOException("manual_directory");
    directorySync.sync(root);
    directorySync.sync(root.getParentFile());
  }

  void checkpoint(PhoneArchive.Checkpoint hook) {
    store.checkpoint(hook);
  }

  /**
   * Reads the whole stream into memory, closes it and fails once the total would exceed maximum:
   * with maximum 256, reads of 200 and then 100 bytes fail on the second. A zero-length read is
   * treated as an error instead of being retried.
   */
  static byte[] readBounded(InputStream upstream, int maximum) throws IOException {
    if (upstream == null) throw new IOException("manual_removed");
    try (InputStream input = upstream;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      final byte[] block = new byte[32_768];
      while (true) {
        final int read = input.read(block);
        if (read == -1) break;
        if (read == 0) throw new IOException("manual_read");
        if (buffer.size() + read > maximum) throw new IOException("manual_size");
        buffer.write(block, 0, read);
      }
      return buffer.toByteArray();
    }
  }

  synchronized boolean importEntry(Entry entry, InputStream upstream) throws Exception {
    if (upstream == null) throw new IOException("manual_removed");
    try (InputStream wav = upstream) {
      // Importing the same manifest again returns false, and a different manifest under the same
      // id is a conflict.
      if (store.contains(OWNER, entry.id)) {
        if (Arrays.equals(store.read(OWNER, entry.id).metadata, entry.manifest)) return false;
        throw new IOException("manual_conflict");
      }
      final File audio = store.prepare(OWNER, entry.id, entry.bytes, EMPTY.length);
      sync.sync(audioRoot);
      // Keep some headroom beyond the WAV itself.
      if (space.available(audio.getParentFile()) < entry.bytes + 128L * 1_024L) {
        throw new IOException("manual_phone_full");
      }
      long copied = 0;
      try (FileOutputStream partial = new FileOutputStream(audio)) {
        final byte[] block = new byte[32_768];
        while (true) {
          final int read = wav.read(block);
          if (read == -1) break;
          if (read == 0) throw new IOException("manual_read");
          copied += read;
          // Length is enforced exactly: a longer stream fails before the extra block is written,
          // and a shorter one fails as manual_partial.
          if (copied > entry.bytes) throw new IOException("manual_size");
          partial.write(block, 0, read);
        }
        if (copied != entry.bytes) throw new IOException("manual_partial");
        partial.getFD().sync();
      }
      // The file is read back from disk, capped at 320_044 bytes, the only size Entry allows, and
      // its WAV duration must equal the manifest's 10_000; the buffer is zeroed either way.
      final byte[] generated = readBounded(new FileInputStream(audio), 320_044);
      try {
        if (EpisodeRules.wavDuration(generated) != entry.duration) {
          throw new IOException("manual_wav");
        }
      } finally {
        Arrays.fill(generated, (byte) 0);
      }
      // commit receives the manifest as metadata, the audio with its expected hash and length, and
      // EMPTY with its computed hash.
      store.commit(OWNER, entry.id, entry.manifest, audio, EMPTY, entry.sha, entry.bytes, PhoneArchive.sha(EMPTY));
      return true;
    }
  }

  synchronized boolean importRemote(Entry entry, Fetcher source) throws Exception {
    if (store.contains(OWNER, entry.id)) {
      if (Arrays.equals(store.read(OWNER, entry.id).metadata, entry.manifest)) return false;
      throw new IOException("manual_conflict");
    }
    final File audio = store.prepare(OWNER, entry.id, entry.bytes, EMPTY.length);
    sync.sync(audioRoot);
    if (Files.isSymbolicLink(audio.toPath())) throw new IOException("manual_symlink");
    final File directory = audio.getParentFile();
    // source.sd records which manifest the partial audio in this directory belongs to, so a
    // leftover partial from a different manifest is refused rather than resumed.
    final File metadata = new File(directory, "source.sd");
    if (metadata.exists()) {
      if (!Arrays.equals(readBounded(new FileInputStream(metadata), 255), entry.manifest)) {
        throw new IOException("manual_conflict");
      }
    } else {
      // Written to source.next, fsynced and then atomically renamed, so source.sd is either absent
      // or complete.
      final File next = new File(directory, "source.next");
      try (FileOutputStream output = new FileOutputStream(next)) {
        output.write(entry.manifest);
        output.getFD().sync();
      }
      Files.move(next.toPath(), metadata.toPath(), StandardCopyOption.ATOMIC_MOVE);
      sync.sync(directory);
    }
    // The resume point is the existing file length, and a full-length file whose hash does not
    // verify restarts from zero.
    long copied = audio.isFile() ? audio.length() : 0;
    if (copied > entry.bytes) throw new IOException("manual_size");
    if (copied == entry.bytes) {
      try {
        UpdateFiles.verify(audio, entry.bytes, entry.sha);
      } catch (IOException invalid) {
        copied = 0;
      }
    }
    // Only the bytes still missing, plus 128 KiB of headroom, need to fit.
    if (space.available(directory) < entry.bytes - copied + 128L * 1_024L) {
      throw new IOException("manual_phone_full");
    }
    try (RandomAccessFile partial = new RandomAccessFile(audio, "rw")) {
      // Truncating on a restart keeps no stale bytes beyond the newly written range.
      if (copied == 0) partial.setLength(0);
      partial.seek(copied);
      while (copied < entry.bytes) {
        // The interrupt check lets a cancelled worker stop between chunks with
        // InterruptedIOException, and the partial file stays for a later resume.
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("manual_cancelled");
        }
        // Resuming at 32_768 of 320_044 requests (32_768, 16_384) next, and the final request is
        // (311_296, 8_748).
        final int expected = (int) Math.min(16_384, entry.bytes - copied);
        final byte[] part = source.read((int) copied, expected);
        try {
          if (part.length != expected) throw new IOException("manual_partial");
          partial.write(part);
          // Each chunk is fsynced before copied advances, so after a crash the length on disk
          // matches what was fully written.
          partial.getFD().sync();
          copied += part.length;
        } finally {
          Arrays.fill(part, (byte) 0);
        }
      }
    }
    final byte[] generated = readBounded(new FileInputStream(audio), 320_044);
    try {
      if (EpisodeRules.wavDuration(generated) != entry.duration) {
        throw new IOException("manual_wav");
      }
    } finally {
      Arrays.fill(generated, (byte) 0);
    }
    store.commit(OWNER, entry.id, entry.manifest, audio, EMPTY, entry.sha, entry.bytes, PhoneArchive.sha(EMPTY));
    return true;
  }

  synchronized List<Entry> entries() throws Exception {
    final List<Entry> result = new ArrayList<>();
    for (final PhoneArchive.Record record : store.records(OWNER)) {
      result.add(new Entry(record.metadata));
    }
    // Newest capture first; because each stored manifest is parsed through Entry, one malformed
    // record fails the whole listing.
    result.sort(Comparator.comparingLong((Entry entry) -> entry.captured).reversed());
    return result;
  }

  synchronized File audio(String id) throws Exception {
    return store.read(OWNER, id).audio;
  }

  synchronized String[] annotation(String id) throws Exception {
    // The id must be 36 hex or dash characters, so it names a plain file directly inside
    // annotations.
    if (!id.matches("[0-9a-f-]{36}")) throw new IOException("manual_id");
    final File file = new File(annotations, id);
    // A recording that was never annotated reads as unreviewed with no group.
    if (!file.exists()) return new String[] {"unreviewed", ""};
    final String[] lines =
        new String(readBounded(new FileInputStream(file), 256), StandardCharsets.UTF_8).split("\n", -1);
    // The file must be exactly NYREVIEW1, a status, a group and a trailing newline, within 256
    // bytes.
    if (lines.length != 4
        || !lines[0].equals("NYREVIEW1")
        || !valid(lines[1], lines[2])
        || !lines[3].isEmpty()) {
      throw new IOException("manual_review");
    }
    return new String[] {lines[1], lines[2]};
  }

  private static boolean valid(String status, String group) {
    // The group may be empty; otherwise it must be one of SoundGroups.IDS.
    return Arrays.asList("unreviewed", "kept", "ignored").contains(status)
        && (group.isEmpty() || Arrays.asList(SoundGroups.IDS).contains(group));
  }

  synchronized void annotate(String id, String status, String group) throws Exception {
    // The store lookup runs before anything is written, so if it throws, the annotation directory
    // is left unchanged.
    store.read(OWNER, id);
    if (!valid(status, group)) throw new IOException("manual_review");
    // Writing to id.next, fsyncing and then atomically replacing means readers see either the old
    // annotation or the new one.
    final File next = new File(annotations, id + ".next");
    final File target = new File(annotations, id);
    try (FileOutputStream output = new FileOutputStream(next)) {
      output.write(("NYREVIEW1\n" + status + "\n" + group + "\n").getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    Files.move(
        next.toPath(),
        target.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
    sync.sync(annotations);
  }
}
