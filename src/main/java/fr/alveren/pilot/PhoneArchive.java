/*
 * Keeps per-account event records on disk: each account gets a directory named by the SHA-256 of
 * the account string, and each event gets a subdirectory named by its lowercase 36-character id.
 * prepare creates an "<event>.incoming" directory holding a space reservation and returns the path
 * for the audio. commit verifies the audio, writes the result, metadata and a manifest with
 * fsyncs, then atomically renames the directory to its committed name. read re-verifies every file
 * against the manifest before returning a Record, and listing, eviction, deletion tombstones and
 * acknowledgement markers build on it. All operations synchronize on the archive instance.
 */
package fr.alveren.pilot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class PhoneArchive {
    /**
     * Called after a directory entry is created, renamed or removed, so that the entry itself is
     * persisted.
     */
    interface DirectorySync { void sync(File directory) throws Exception; }
    /**
     * Receives named points between writes and syncs; an exception thrown here aborts the
     * operation at that point, leaving the partial on-disk state in place.
     */
    interface Checkpoint { void reached(String point) throws Exception; }
    static final int MAX_EVENTS = 1000;
    static final long MAX_BYTES = 1024L * 1024L * 1024L;
    static final int MAX_METADATA = 64 * 1024;
    static final int MAX_RESULT = 256 * 1024;
    static final int MAX_AUDIO = 2 * 1024 * 1024;
    /**
     * Identifies a committed event by the digests and size it was committed with; commit and
     * acknowledgement compare against these values.
     */
    static final class Receipt {
        final String event; final String audioSha; final long audioBytes; final String resultSha;
        Receipt(String event, String audioSha, long audioBytes, String resultSha) {
            this.event = event; this.audioSha = audioSha; this.audioBytes = audioBytes; this.resultSha = resultSha;
        }
    }
    /**
     * Built only by read, after the audio, result and metadata have matched the manifest.
     */
    static final class Record {
        final Receipt receipt; final File audio; final byte[] metadata; final byte[] result;
        Record(Receipt receipt, File audio, byte[] metadata, byte[] result) {
            this.receipt = receipt; this.audio = audio; this.metadata = metadata; this.result = result;
        }
    }
    private final File base; private final DirectorySync directorySync; private final int maxEvents; private final long maxBytes;
    /**
     * Defaults to a no-op until replaced through checkpoint(Checkpoint).
     */
    private Checkpoint checkpoint = point -> {};
    PhoneArchive(File root, DirectorySync directorySync) throws Exception { this(root, directorySync, MAX_EVENTS, MAX_BYTES); }
    PhoneArchive(File root, DirectorySync directorySync, int maxEvents, long maxBytes) throws Exception {
        // maxBytes must be at least MAX_AUDIO and both values may only lower the built-in
        // ceilings; for example, maxEvents 0 or 1001 is rejected.
        if (maxEvents < 1 || maxEvents > MAX_EVENTS || maxBytes < MAX_AUDIO || maxBytes > MAX_BYTES) throw new IOException("archive_limits");
        // base is canonicalized and created with a single mkdir, so its parent must already exist.
        this.maxEvents = maxEvents; this.maxBytes = maxBytes; base = root.getCanonicalFile(); this.directorySync = directorySync; directory(base);
    }
    void checkpoint(Checkpoint checkpoint) { this.checkpoint = checkpoint; }
    /**
     * Creates only one level, and an existing symlink is rejected even when it points at a
     * directory.
     */
    private static void directory(File directory) throws Exception {
        if (Files.isSymbolicLink(directory.toPath())) throw new IOException("archive_symlink");
        if (!directory.isDirectory() && !directory.mkdir()) throw new IOException("archive_directory");
    }
    /**
     * Requires the 8-4-4-4-12 lowercase hex form, which is exactly 36 characters and therefore
     * matches the directory filters in count and records.
     */
    private static void event(String event) throws IOException {
        if (event == null || !event.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw new IOException("archive_event");
    }
    private static void digest(String value) throws IOException {
        if (value == null || !value.matches("[0-9a-f]{64}")) throw new IOException("archive_digest");
    }
    /**
     * Produces the 64-character lowercase hex form that digest() accepts.
     */
    static String sha(byte[] value) throws Exception {
        StringBuilder builder = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }
    /**
     * Hashing keeps arbitrary account strings out of file names, and every account maps to one
     * fixed-length directory that is created on first use.
     */
    private File account(String account) throws Exception {
        if (account == null || account.isEmpty() || account.length() > 256) throw new IOException("archive_account");
        File result = new File(base, sha(account.getBytes(StandardCharsets.UTF_8))); directory(result); return result;
    }
    /**
     * The length check comes before reading, and the running size is checked again while reading
     * in case the file grows in between. A reservation read with limit 32 therefore fails as soon
     * as more than 32 bytes arrive.
     */
    private static byte[] bounded(File file, int limit) throws Exception {
        if (Files.isSymbolicLink(file.toPath()) || !file.isFile() || file.length() > limit) throw new IOException("archive_file");
        try (InputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768]; int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit) throw new IOException("archive_file_size");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
    /**
     * FileOutputStream truncates an existing file, so a retried write replaces earlier content;
     * the data is fsynced before the stream closes.
     */
    private void write(File file, byte[] value) throws Exception {
        if (Files.isSymbolicLink(file.toPath())) throw new IOException("archive_symlink");
        checkpoint.reached("file.before_write");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value); checkpoint.reached("file.before_fsync"); output.getFD().sync(); checkpoint.reached("file.after_fsync");
        }
    }
    /**
     * ATOMIC_MOVE either moves the whole entry or throws. The destination's parent is synced
     * afterwards so the new name survives a crash.
     */
    private void rename(File source, File destination) throws Exception {
        if (Files.exists(destination.toPath()) || Files.isSymbolicLink(source.toPath())) throw new IOException("archive_conflict");
        Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE); directorySync.sync(destination.getParentFile());
    }
    /**
     * Both in-progress ".incoming" directories and committed ones count toward maxEvents; an
     * unreadable listing counts as zero.
     */
    private static int count(File account) {
        File[] values = account.listFiles(item -> item.isDirectory() &&
                (item.getName().endsWith(".incoming") || item.getName().matches("[0-9a-f-]{36}")));
        return values == null ? 0 : values.length;
    }
    // Sums the reserved size of each event directory, or its actual file sizes when it has no reservation.
    private static long reserved(File base) throws Exception {
        File[] accounts = base.listFiles();
        if (accounts == null) throw new IOException("archive_listing");
        long total = 0L;
        for (File account : accounts) {
            if (Files.isSymbolicLink(account.toPath())) throw new IOException("archive_symlink");
            if (!account.isDirectory()) continue;
            File reservation = new File(account, "reservation");
            // The reservation format is an int version of 1 followed by a long byte count, which
            // may not exceed one full audio, result and metadata set.
            if (reservation.isFile()) {
                try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bounded(reservation, 32)))) {
                    if (input.readInt() != 1) throw new IOException("archive_reservation");
                    long value = input.readLong();
                    if (value < 0L || value > MAX_AUDIO + MAX_RESULT + MAX_METADATA) throw new IOException("archive_reservation");
                    // addExact throws on overflow instead of wrapping to a small total.
                    total = Math.addExact(total, value);
                }
            } else {
                File[] snapshot = account.listFiles();
                // Only the directory's direct entries are summed.
                if (snapshot != null) for (File entry : snapshot) total = Math.addExact(total, entry.length());
            }
        }
        return total;
    }
    /**
     * A tombstone is a file named "deleted-<event>" directly in the account directory, and it
     * outlives the event's data.
     */
    synchronized boolean deleted(String account, String event) throws Exception {
        event(event); return new File(account(account), "deleted-" + event).isFile();
    }
    synchronized void deleteConfirmed(String accountName, String event) throws Exception {
        event(event); File account = account(accountName);
        // The tombstone is written and synced before any data is removed, so an interrupted
        // deletion leaves the event marked deleted; prepare then refuses it and records skips it.
        write(new File(account, "deleted-" + event), new byte[]{1}); directorySync.sync(account);
        for (String name : new String[]{event, event + ".incoming"}) {
            File directory = new File(account, name);
            if (Files.isSymbolicLink(directory.toPath())) throw new IOException("archive_symlink");
            if (!directory.exists()) continue;
            File[] children = directory.listFiles();
            if (children == null) throw new IOException("archive_listing");
            // Only flat regular files are expected, so a nested directory or symlink stops the
            // deletion with the tombstone already in place.
            for (File child : children) {
                if (Files.isSymbolicLink(child.toPath()) || !child.isFile()) throw new IOException("archive_delete_entry");
                Files.delete(child.toPath());
            }
            Files.delete(directory.toPath()); directorySync.sync(account);
        }
    }
    synchronized boolean evictOldestCopy(String account, String currentEvent) throws Exception {
        Record victim = null;
        // The oldest audio modification time wins, with ties keeping the earlier name because the
        // comparison is strict. Because records() verifies each record and skips tombstoned ones,
        // a corrupt record makes this throw rather than be chosen.
        for (Record record : records(account)) if (!record.receipt.event.equals(currentEvent) && (victim == null || record.audio.lastModified() < victim.audio.lastModified())) victim = record;
        // false means nothing except currentEvent is committed, so the caller has nothing left to
        // evict.
        if (victim == null) return false;
        File directory = victim.audio.getParentFile(); File[] children = directory.listFiles();
        if (children == null) throw new IOException("archive_listing");
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath()) || !child.isFile()) throw new IOException("archive_delete_entry");
            Files.delete(child.toPath());
        }
        Files.delete(directory.toPath()); directorySync.sync(directory.getParentFile()); return true;
    }
    synchronized File prepare(String account, String event, long audioBytes, long resultBytes) throws Exception {
        // Repeating the call with the same sizes reuses the existing incoming directory and
        // reservation, but a tombstoned event can never be prepared again.
        event(event); if (deleted(account, event)) throw new IOException("event_deleted");
        if (audioBytes < 1L || audioBytes > MAX_AUDIO || resultBytes < 1L || resultBytes > MAX_RESULT) throw new IOException("archive_size");
        File accountDir = account(account); File committed = new File(accountDir, event);
        File incoming = new File(accountDir, event + ".incoming");
        if (committed.isDirectory()) throw new IOException("archive_already_committed");
        // Space reserved for the audio, the result and the largest allowed metadata.
        long required = audioBytes + resultBytes + MAX_METADATA;
        if (!incoming.exists()) {
            // Capacity is checked only when the incoming directory is new. For audio 1,000,000 and
            // result 10,000, required is 1,000,000 + 10,000 + 65,536 = 1,075,536 and must fit
            // under maxBytes together with the existing reservations.
            if (count(accountDir) >= maxEvents || reserved(accountDir) + required > maxBytes) throw new IOException("archive_full");
            directory(incoming); directorySync.sync(accountDir);
        }
        File reservation = new File(incoming, "reservation");
        if (!reservation.exists()) {
            // This covers an incoming directory that exists without a reservation, such as one
            // left by an interruption between mkdir and the reservation write.
            if (reserved(accountDir) + required > maxBytes) throw new IOException("archive_full");
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(value)) { output.writeInt(1); output.writeLong(required); }
            write(reservation, value.toByteArray()); directorySync.sync(incoming);
        } else try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bounded(reservation, 32)))) {
            // A reservation with different sizes or trailing bytes means the event was prepared
            // with other parameters.
            if (input.readInt() != 1 || input.readLong() != required || input.read() != -1) throw new IOException("archive_reservation_conflict");
        }
        File audio = new File(incoming, "audio.wav");
        // audio.wav exists once an earlier commit has moved the audio into place; otherwise the
        // caller writes to audio.part.
        return audio.isFile() ? audio : new File(incoming, "audio.part");
    }
    /**
     * The field order here is the order read parses, ending with the metadata digest and length;
     * the two must change together.
     */
    private byte[] manifest(Receipt receipt, byte[] metadata, byte[] result) throws Exception {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(value)) {
            output.writeInt(1); output.writeUTF(receipt.event); output.writeUTF(receipt.audioSha);
            output.writeLong(receipt.audioBytes); output.writeUTF(receipt.resultSha); output.writeInt(result.length);
            output.writeUTF(sha(metadata)); output.writeInt(metadata.length);
        }
        return value.toByteArray();
    }
    synchronized Receipt commit(String account, String event, byte[] metadata, File source, byte[] result,
                                String audioSha, long audioBytes, String resultSha) throws Exception {
        event(event); digest(audioSha); digest(resultSha);
        // Metadata has no lower bound, so an empty event.json is allowed, while the result must be
        // non-empty and match resultSha.
        if (metadata.length > MAX_METADATA || result.length < 1 || result.length > MAX_RESULT ||
                audioBytes < 1L || audioBytes > MAX_AUDIO || !sha(result).equals(resultSha)) throw new IOException("archive_integrity");
        File accountDir = account(account);
        File committed = new File(accountDir, event); File incoming = new File(accountDir, event + ".incoming");
        // A retry after a successful commit returns the stored receipt if its digests and size
        // agree; any mismatch is a conflict.
        if (committed.isDirectory()) {
            Record existing = read(account, event);
            if (!existing.receipt.audioSha.equals(audioSha) || !existing.receipt.resultSha.equals(resultSha) ||
                    existing.receipt.audioBytes != audioBytes) throw new IOException("archive_conflict");
            return existing.receipt;
        }
        // The source must be one of the two audio paths inside this event's incoming directory,
        // compared in canonical form.
        if (!incoming.isDirectory() || (!source.getCanonicalFile().equals(new File(incoming, "audio.part").getCanonicalFile()) &&
                !source.getCanonicalFile().equals(new File(incoming, "audio.wav").getCanonicalFile()))) throw new IOException("archive_source");
        Receipt receipt = new Receipt(event, audioSha, audioBytes, resultSha);
        File audio = new File(incoming, "audio.wav");
        // On a retry after the rename already happened, the audio is verified in place with
        // UpdateFiles.verify instead of being moved again.
        if (!audio.isFile()) { UpdateFiles.verify(source, audioBytes, audioSha); rename(source, audio); }
        else UpdateFiles.verify(audio, audioBytes, audioSha);
        write(new File(incoming, "result.json"), result); write(new File(incoming, "event.json"), metadata);
        // The manifest is written only after result and metadata are synced, so a present manifest
        // implies its data files were already durable.
        checkpoint.reached("files.synced"); write(new File(incoming, "manifest"), manifest(receipt, metadata, result));
        // The committed name appears only after the incoming directory's entries are synced. A
        // crash before the rename leaves an incoming directory that prepare and commit can resume.
        directorySync.sync(incoming); checkpoint.reached("manifest.synced"); rename(incoming, committed);
        // Reads the record back through read, so the returned receipt comes from the verified
        // manifest.
        checkpoint.reached("record.committed"); return receipt(account, event);
    }
    /**
     * Only checks that an entry with the event's name exists; nothing is verified.
     */
    synchronized boolean contains(String account, String event) throws Exception {
        event(event); return new File(account(account), event).exists();
    }
    synchronized Receipt receipt(String account, String event) throws Exception {
        return read(account, event).receipt;
    }
    synchronized Record read(String account, String event) throws Exception {
        event(event); File accountDir = account(account); File directory = new File(accountDir, event);
        if (Files.isSymbolicLink(directory.toPath())) throw new IOException("archive_symlink");
        // The manifest is capped at 4096 bytes, which covers its three digests, the event id and
        // the fixed fields.
        byte[] manifest = bounded(new File(directory, "manifest"), 4096);
        Receipt receipt; int resultBytes; String metadataSha; int metadataBytes;
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(manifest))) {
            if (input.readInt() != 1 || !event.equals(input.readUTF())) throw new IOException("archive_manifest");
            String audioSha = input.readUTF(); long audioBytes = input.readLong();
            String resultSha = input.readUTF(); resultBytes = input.readInt();
            metadataSha = input.readUTF(); metadataBytes = input.readInt();
            // Trailing bytes after the last field make the manifest invalid.
            if (input.read() != -1) throw new IOException("archive_manifest");
            digest(audioSha); digest(resultSha); digest(metadataSha);
            if (audioBytes < 1L || audioBytes > MAX_AUDIO || resultBytes < 1 || resultBytes > MAX_RESULT ||
                    metadataBytes < 0 || metadataBytes > MAX_METADATA) throw new IOException("archive_manifest");
            receipt = new Receipt(event, audioSha, audioBytes, resultSha);
        }
        File audio = new File(directory, "audio.wav");
        if (Files.isSymbolicLink(audio.toPath())) throw new IOException("archive_symlink");
        UpdateFiles.verify(audio, receipt.audioBytes, receipt.audioSha);
        byte[] result = bounded(new File(directory, "result.json"), MAX_RESULT);
        byte[] metadata = bounded(new File(directory, "event.json"), MAX_METADATA);
        // Lengths and digests must both match the manifest, so a truncated or altered file fails
        // here.
        if (result.length != resultBytes || metadata.length != metadataBytes || !sha(result).equals(receipt.resultSha) ||
                !sha(metadata).equals(metadataSha)) throw new IOException("archive_integrity");
        // Make sure every verified file and its directories are durable before handing the record out.
        for (String name : new String[]{"audio.wav", "result.json", "event.json", "manifest"})
            try (RandomAccessFile file = new RandomAccessFile(new File(directory, name), "rw")) { file.getFD().sync(); }
        directorySync.sync(directory); directorySync.sync(accountDir);
        return new Record(receipt, audio, metadata, result);
    }
    synchronized List<Record> records(String account) throws Exception {
        // The 36-character filter excludes ".incoming" directories and tombstone files.
        File[] directories = account(account).listFiles(item -> item.isDirectory() && item.getName().matches("[0-9a-f-]{36}"));
        List<Record> result = new ArrayList<>();
        if (directories == null) return result;
        // Exceeding maxEvents throws instead of returning a partial list.
        if (directories.length > maxEvents) throw new IOException("archive_count");
        // The order is lexical by event id, not by time.
        Arrays.sort(directories, Comparator.comparing(File::getName));
        // One failing record makes the whole listing throw.
        for (File directory : directories) if (!deleted(account, directory.getName())) result.add(read(account, directory.getName()));
        return result;
    }
    synchronized void markAcknowledged(String account, String event) throws Exception {
        // receipt() verifies the record first, so acknowledging a missing or corrupt event throws
        // before any marker is written.
        Receipt receipt = receipt(account, event); File directory = new File(account(account), event);
        // The marker holds both digests, each followed by a newline, in ASCII.
        write(new File(directory, "server-ack"), (receipt.audioSha + "\n" + receipt.resultSha + "\n")
                .getBytes(StandardCharsets.US_ASCII)); directorySync.sync(directory);
    }
    synchronized boolean acknowledged(String account, String event) throws Exception {
        Receipt receipt = receipt(account, event); File marker = new File(new File(account(account), event), "server-ack");
        // The marker counts only if it matches the record's current digests byte for byte, so a
        // marker with other digests yields false.
        return marker.isFile() && Arrays.equals(bounded(marker, 256), (receipt.audioSha + "\n" + receipt.resultSha + "\n")
                .getBytes(StandardCharsets.US_ASCII));
    }
}
