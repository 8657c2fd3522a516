package fr.alveren.pilot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Durable records of exports to content:// destinations, kept until they are verified. */
final class ExportLedger {
    /**
     * Holds the destination URI, expected hex digest, name, byte count and media flag.
     */
    static final class Entry {
        final String uri;
        final String sha;
        final String name;
        final long bytes;
        final boolean media;

        Entry(String uri, String sha, String name, long bytes, boolean media) {
            this.uri = uri;
            this.sha = sha;
            this.name = name;
            this.bytes = bytes;
            this.media = media;
        }
    }

    private final File root;
    private final PhoneArchive.DirectorySync sync;

    ExportLedger(File root, PhoneArchive.DirectorySync sync) throws Exception {
        this.root = root;
        this.sync = sync;
        // Creates only the last directory level; the parent is synced so the new directory entry
        // survives a crash.
        if (!root.isDirectory() && !root.mkdir()) throw new IOException("export_directory");
        sync.sync(root.getParentFile());
    }

    /**
     * The same URI always maps to the same file name, so remembering it again replaces its record.
     */
    private File file(String uri) throws Exception {
        return new File(root, PhoneArchive.sha(uri.getBytes(StandardCharsets.UTF_8)));
    }

    synchronized void remember(Entry entry) throws Exception {
        // The URI and name limits keep each writeUTF string under its 65535-byte encoded limit.
        if (!entry.uri.startsWith("content://") || entry.uri.length() > 4096
                || !entry.sha.matches("[0-9a-f]{64}")
                || entry.bytes < 44 || entry.bytes > PhoneArchive.MAX_AUDIO
                || entry.name.length() > 160) {
            throw new IOException("export_record");
        }
        // The cap of 50 applies only to new URIs; rewriting an existing record is still allowed
        // when the ledger is full.
        if (entries().size() >= 50 && !file(entry.uri).exists()) {
            throw new IOException("export_full");
        }
        // Writes to pending.next, fsyncs it, renames it atomically over the target, then syncs the
        // directory, so a crash leaves the old or the new record rather than a partial one.
        File temp = new File(root, "pending.next");
        File target = file(entry.uri);
        try (FileOutputStream fileOutput = new FileOutputStream(temp);
            DataOutputStream output = new DataOutputStream(fileOutput)) {
            output.writeInt(1);
            output.writeUTF(entry.uri);
            output.writeUTF(entry.sha);
            output.writeUTF(entry.name);
            output.writeLong(entry.bytes);
            output.writeBoolean(entry.media);
            output.flush();
            fileOutput.getFD().sync();
        }
        Files.move(
                temp.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        sync.sync(root);
    }

    synchronized List<Entry> entries() throws Exception {
        // Only 64-character lowercase hex names are listed, so pending.next is skipped.
        File[] files = root.listFiles(file -> file.getName().matches("[0-9a-f]{64}"));
        if (files == null || files.length > 50) throw new IOException("export_listing");
        List<Entry> entries = new ArrayList<>();
        for (File candidate : files) {
            if (candidate.length() > 8192 || Files.isSymbolicLink(candidate.toPath())) {
                throw new IOException("export_record");
            }
            try (DataInputStream input = new DataInputStream(new FileInputStream(candidate))) {
                if (input.readInt() != 1) throw new IOException("export_schema");
                Entry entry = new Entry(input.readUTF(), input.readUTF(), input.readUTF(),
                        input.readLong(), input.readBoolean());
                // A record must end exactly after its fields, and its file name must match the
                // hash of the URI it holds. A single bad record fails the whole listing.
                if (input.read() != -1
                        || !file(entry.uri).equals(candidate)
                        || !entry.sha.matches("[0-9a-f]{64}")
                        || entry.bytes < 44 || entry.bytes > PhoneArchive.MAX_AUDIO
                        || !entry.uri.startsWith("content://")) {
                    throw new IOException("export_record");
                }
                entries.add(entry);
            }
        }
        return entries;
    }

    synchronized void forget(String uri) throws Exception {
        Files.deleteIfExists(file(uri).toPath());
        sync.sync(root);
    }

    /**
     * Reads at most 2 MiB and fails unless both the length and the digest match; the buffer is
     * zeroed even when the check throws.
     */
    static void verify(Entry entry, InputStream input) throws Exception {
        byte[] bytes = ManualArchive.readBounded(input, PhoneArchive.MAX_AUDIO);
        try {
            if (bytes.length != entry.bytes
                    || !PhoneArchive.sha(bytes).equals(entry.sha)) {
                throw new IOException("export_incomplete");
            }
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
