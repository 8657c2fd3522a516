/*
 * Host stand-in for the phone's system calls under Robolectric (see README): a shadow of
 * libcore.io.Linux that, as a device does, opens a directory read-only for Os.fsync, which the
 * app uses to make a rename durable, and syncs it for real. Set in robolectric.properties.
 */
package fr.alveren.standin;

import android.system.ErrnoException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class LinuxHostStandIn extends ShadowLinux {
    /** The directories opened, by their descriptor. */
    static final Map<FileDescriptor, Path> DIRECTORIES = new ConcurrentHashMap<>();

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).isDirectory()) return super.open(path, flags, mode);
        FileDescriptor descriptor = new FileDescriptor();
        DIRECTORIES.put(descriptor, new File(path).toPath());
        return descriptor;
    }

    @Implementation
    protected void fsync(FileDescriptor descriptor) throws ErrnoException {
        Path directory = DIRECTORIES.get(descriptor);
        try {
            if (directory == null) descriptor.sync();
            else try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) { channel.force(true); }
        } catch (IOException failure) {
            throw new ErrnoException("fsync", android.system.OsConstants.EIO);
        }
    }

    @Implementation
    protected void close(FileDescriptor descriptor) {
        DIRECTORIES.remove(descriptor);
    }
}
