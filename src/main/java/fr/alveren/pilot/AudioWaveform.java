/*
 * A custom view that draws a 40-bar waveform and highlights the portion already played. read and
 * readBytes decode PCM and reduce it to per-bucket peaks normalised to 0..1. samples installs
 * those peaks and position sets the playback fraction, and either call triggers a redraw. Until
 * peaks are set, onDraw shows a flat centre line. Decoded buffers are zeroed once they have been
 * used.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

final class AudioWaveform extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int foreground, background;
    private float[] peaks;
    private float progress;

    AudioWaveform(Context context, int foreground, int background) {
        super(context);
        this.foreground = foreground;
        this.background = background;
        // The view is purely visual, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    static float[] read(File wav) throws Exception {
        byte[] audio;
        try (InputStream in = new FileInputStream(wav)) {
            // readBounded caps how much of the file is read at 320_044 bytes.
            audio = ManualArchive.readBounded(in, 320_044);
        }
        try { return readBytes(audio); } finally { Arrays.fill(audio, (byte) 0); }
    }

    static float[] readBytes(byte[] audio) throws Exception {
        short[] pcm = null;
        try {
            pcm = LocalAudioModel.decode(audio);
            float[] values = new float[40]; int max = 0;
            for (int index = 0; index < pcm.length; ++index) {
                int amplitude = Math.abs(pcm[index]);
                // The long arithmetic avoids int overflow. With 16000 samples, index 399 gives
                // 399*40/16000 = 0 and index 400 gives bucket 1. An empty decode skips the loop
                // and yields 40 zeros.
                int bucket = (int) ((long) index * values.length / pcm.length);
                values[bucket] = Math.max(values[bucket], amplitude); max = Math.max(max, amplitude);
            }
            // Dividing by the loudest sample makes the tallest bar exactly 1. When everything is
            // silent, max stays 0 and no division happens.
            if (max > 0) for (int index = 0; index < values.length; ++index) values[index] /= max;
            return values;
        } finally {
            if (pcm != null) Arrays.fill(pcm, (short) 0);
        }
    }

    void samples(float[] values) { peaks = values; invalidate(); }
    void position(float value) {
        // The value is clamped to 0..1, and the view redraws only when it actually changes.
        float next = Math.max(0f, Math.min(1f, value));
        if (next != progress) { progress = next; invalidate(); }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float unit = getResources().getDisplayMetrics().density;
        if (peaks == null) {
            paint.setColor(background); paint.setStrokeWidth(unit);
            canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
            return;
        }
        float step = (float) getWidth() / peaks.length;
        float width = Math.max(unit, step * 0.55f);
        for (int index = 0; index < peaks.length; ++index) {
            // Each bar is at least 2dp tall so silent buckets stay visible, and at most the view
            // height minus 4dp.
            float height = Math.max(unit * 2f, peaks[index] * (getHeight() - 4 * unit));
            float x = (index + .5f) * step;
            // A bar counts as played when its centre fraction is at or below progress. At progress
            // 0.5, bar 19 (19.5/40 = 0.4875) is played and bar 20 (0.5125) is not.
            paint.setColor((index + .5f) / peaks.length <= progress ? foreground : background);
            // Alpha is set after the colour because setColor replaces the alpha. Unplayed bars are
            // dimmed to 130 only once progress is above 0, so at 0 every bar is opaque.
            paint.setAlpha(progress > 0 && (index + .5f) / peaks.length > progress ? 130 : 255);
            canvas.drawRoundRect(x - width / 2f, (getHeight() - height) / 2f, x + width / 2f,
                    (getHeight() + height) / 2f, width / 2f, width / 2f, paint);
        }
    }
}
