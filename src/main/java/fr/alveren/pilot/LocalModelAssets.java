/*
 * Loads the bundled classifier model and label list from app assets, checks the label digest, and
 * builds a LocalAudioModel, zeroing the raw asset bytes afterward.
 */
package fr.alveren.pilot;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class LocalModelAssets {
  static final String LABEL_SHA =
      "8e1267a120c1932b7273c0d0e0c5529edbb9a35512b437b1c8982baa59047051";

  static LocalAudioModel open(AssetManager assets) throws Exception {
    byte[] model = read(assets, "yamnet-phone.tflite", LocalAudioModel.MODEL_BYTES);
    // Labels are capped at 32 KiB; the model cap equals its exact expected size, which the
    // LocalAudioModel constructor then checks.
    byte[] labels = read(assets, "yamnet-labels.txt", 32 * 1024);
    try {
      if (!PhoneArchive.sha(labels).equals(LABEL_SHA)) {
        throw new IOException("local_labels_integrity");
      }
      return new LocalAudioModel(model, LocalAudioModel.labels(new ByteArrayInputStream(labels)));
    } finally {
      Arrays.fill(model, (byte) 0);
      Arrays.fill(labels, (byte) 0);
    }
  }

  private static byte[] read(AssetManager assets, String name, int limit) throws IOException {
    try (InputStream input = assets.open(name);
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16_384];
      for (int read; (read = input.read(buffer)) != -1; ) {
        // The cap is checked before each write, so an oversized asset fails without buffering past
        // the limit.
        if (output.size() + read > limit) throw new IOException("local_asset_size");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }
}
