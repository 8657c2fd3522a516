/*
 * Records trashed event ids as marker files in root/principal, one file per id. All file work is
 * guarded by one lock shared by every instance, and each change is followed by a directory sync so
 * creations and removals are flushed. Symbolic links are refused for the folders and the markers.
 */
package fr.alveren.pilot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/* Per-device trash markers: one tiny file per trashed event id. */
final class LocalPhoneTrash {
    private static final Object LOCK = new Object();
    private final File folder;
    private final PhoneArchive.DirectorySync sync;
    LocalPhoneTrash(File root, String principal,
                    PhoneArchive.DirectorySync sync) throws Exception {
        // The principal must be box_ plus 32 lowercase hex characters, which keeps it a single
        // path segment.
        if (!principal.matches("box_[0-9a-f]{32}"))
            throw new IOException("trash_device");
        this.sync = sync;
        synchronized (LOCK) {
            // Root comes first because mkdir creates one level only; root is then synced so the
            // new device folder entry is flushed.
            directory(root);
            folder = new File(root, principal);
            directory(folder);
            sync.sync(root);
        }
    }
    private static void directory(File value) throws Exception {
        // An existing plain file fails as well, because mkdir cannot create over it.
        if (Files.isSymbolicLink(value.toPath())
                || (!value.isDirectory() && !value.mkdir()))
            throw new IOException("trash_directory");
    }
    private File marker(String id) throws Exception {
        // Only lowercase UUID-shaped ids are accepted, so an id can never hold a path separator.
        if (!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))
            throw new IOException("trash_event");
        return new File(folder, id);
    }
    Set<String> ids() throws Exception {
        synchronized (LOCK) {
            Set<String> result = new HashSet<>();
            File[] children = folder.listFiles();
            if (children == null) throw new IOException("trash_read");
            for (File child : children) {
                if (Files.isSymbolicLink(child.toPath()))
                    throw new IOException("trash_symlink");
                // Other files and subfolders are skipped, but any symbolic link aborts the whole
                // listing.
                if (child.isFile() && child.getName().matches("[0-9a-f-]{36}")) result.add(child.getName());
            }
            return result;
        }
    }
    void set(String id, boolean trashed) throws Exception {
        synchronized (LOCK) {
            File target = marker(id);
            if (Files.isSymbolicLink(target.toPath()))
                throw new IOException("trash_symlink");
            if (trashed) {
                // The marker holds one byte and is synced before the folder is synced; clearing a
                // missing marker does nothing.
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(1);
                    out.getFD().sync();
                }
            } else {
                Files.deleteIfExists(target.toPath());
            }
            sync.sync(folder);
        }
    }
}
