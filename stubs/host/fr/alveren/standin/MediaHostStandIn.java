/*
 * Host stand-in for the media player under Robolectric (see README): a shadow of MediaPlayer that
 * gives a player fed from memory or from a file what a device's player would: the WAV's own
 * duration, read from its header, and its completion at the end. Set in robolectric.properties.
 */
package fr.alveren.standin;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class MediaHostStandIn extends ShadowMediaPlayer {
    /** Milliseconds of PCM that a 44-byte WAV header describes: data bytes over bytes per second. */
    static int duration(byte[] header) {
        ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
    }

    @Override
    @Implementation
    protected void setDataSource(MediaDataSource source) throws IOException {
        byte[] header = new byte[44];
        source.readAt(0, header, 0, 44);
        DataSource key = DataSource.toDataSource(source);
        addMediaInfo(key, new MediaInfo(duration(header), 0));
        doSetDataSource(key);
    }

    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        byte[] header = new byte[44];
        try (InputStream in = new FileInputStream(path)) {
            if (in.read(header) != 44) throw new IOException("wav_header");
        }
        DataSource key = DataSource.toDataSource(path);
        addMediaInfo(key, new MediaInfo(duration(header), 0));
        doSetDataSource(key);
    }
}
