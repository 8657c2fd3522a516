/*
 * Runs an on-device sound classifier over a fixed ten-second 16 kHz clip and returns per-label
 * scores. The constructor checks the model bytes and 521 labels, loads them into a TensorFlow Lite
 * interpreter and verifies its tensor shapes; classify decodes the WAV, gets a feature matrix from
 * native code, scores each 96-frame window and aggregates the results. Scratch buffers are zeroed
 * after every call and the model buffer on close.
 */
package fr.alveren.pilot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tensorflow.lite.Interpreter;

final class LocalAudioModel implements AutoCloseable {
  static final int MODEL_BYTES = 14931272;
  static final String MODEL_SHA =
      "798fddb42903f7f9fc8fb8e3ecac2b39310ce2d0d5f531bf21761c54ea9c6259";

  static {
    System.loadLibrary("alveren_audio");
  }

  /**
   * predictions holds the mean score per label; selectionPredictions differs only for labels
   * grouped as bark, which carry their peak window score.
   */
  static final class Result {
    final List<SoundSelection.Prediction> predictions;
    final List<SoundSelection.Prediction> selectionPredictions;
    final long elapsedMillis;
    final int windows;

    Result(List<SoundSelection.Prediction> value, List<SoundSelection.Prediction> selection,
        long elapsed, int windows) {
      predictions = Collections.unmodifiableList(value);
      selectionPredictions = Collections.unmodifiableList(selection);
      elapsedMillis = elapsed;
      this.windows = windows;
    }
  }

  static native float[] features(short[] samples);

  private final Interpreter interpreter;
  /**
   * Kept for the interpreter's lifetime, since the interpreter is built from this buffer; it is
   * zeroed only after the interpreter is closed.
   */
  private final ByteBuffer model;
  private final String[] labels;
  private boolean closed;

  LocalAudioModel(byte[] bytes, String[] names) throws Exception {
    // Length and PhoneArchive.sha digest must equal the expected constants, and exactly 521 labels
    // are required, one per model output.
    if (bytes.length != MODEL_BYTES
        || !PhoneArchive.sha(bytes).equals(MODEL_SHA) || names.length != 521) {
      throw new IOException("local_model_integrity");
    }
    labels = names.clone();
    for (String label : labels) {
      if (label == null || label.isEmpty() || label.length() > 256) {
        throw new IOException("local_labels");
      }
    }
    model = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
    model.put(bytes).rewind();
    Interpreter.Options options = new Interpreter.Options().setNumThreads(2).setUseXNNPACK(true);
    interpreter = new Interpreter(model, options);
    // Input must be one 96x64 window and output 521 scores; the interpreter is closed before
    // throwing so a rejected model leaves nothing open.
    if (!Arrays.equals(interpreter.getInputTensor(0).shape(), new int[]{1, 96, 64})
        || !Arrays.equals(interpreter.getOutputTensor(0).shape(), new int[]{1, 521})) {
      interpreter.close();
      throw new IOException("local_model_shape");
    }
  }

  static String[] labels(InputStream input) throws Exception {
    List<String> labels = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(input, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Exactly 521 non-empty lines of at most 256 characters; an extra line fails as soon as it
        // is read.
        if (labels.size() >= 521 || line.isEmpty() || line.length() > 256) {
          throw new IOException("local_labels");
        }
        labels.add(line);
      }
    }
    if (labels.size() != 521) throw new IOException("local_labels");
    return labels.toArray(new String[0]);
  }

  synchronized Result classify(byte[] wav) throws Exception {
    if (closed) throw new IOException("local_model_closed");
    short[] pcm = decode(wav);
    ByteBuffer features = ByteBuffer.allocateDirect(96 * 64 * Float.BYTES)
        .order(ByteOrder.nativeOrder());
    float[][] scores = new float[1][521];
    float[] acoustic = null;
    long started = System.nanoTime();
    try {
      acoustic = features(pcm);
      // The frame count must allow at least one window and a whole number of hops: 1056 frames
      // gives (1056 - 96) / 48 + 1 = 21 windows, while 1000 frames is rejected.
      if (acoustic == null || acoustic.length < 96 * 64
          || (acoustic.length / 64 - 96) % 48 != 0) {
        throw new IOException("local_features");
      }
      // Windows of 96 frames with a hop of 48 frames.
      int windowCount = (acoustic.length / 64 - 96) / 48 + 1;
      double[] average = new double[521];
      double[] burst = new double[521];
      for (int window = 0; window < windowCount; window++) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("local_cancelled");
        }
        features.clear();
        // Window w copies 96 frames starting at frame 48w, so consecutive windows overlap by half.
        features.asFloatBuffer().put(acoustic, window * 48 * 64, 96 * 64);
        interpreter.run(features, scores);
        for (int index = 0; index < 521; index++) {
          float score = scores[0][index];
          if (!Float.isFinite(score) || score < 0 || score > 1) {
            throw new IOException("local_model_scores");
          }
          // Dividing each score as it is added yields the mean without a second pass.
          average[index] += score / windowCount;
          burst[index] = Math.max(burst[index], score);
        }
      }
      List<SoundSelection.Prediction> predictions = new ArrayList<>();
      for (int index = 0; index < 521; index++) {
        predictions.add(new SoundSelection.Prediction(labels[index], average[index]));
      }
      List<SoundSelection.Prediction> selectionPredictions = new ArrayList<>();
      for (int index = 0; index < 521; index++) {
        String group = SoundGroups.group(labels[index]);
        selectionPredictions.add(new SoundSelection.Prediction(labels[index],
            group.equals("bark") ? burst[index] : average[index]));
      }
      return new Result(predictions, selectionPredictions,
          (System.nanoTime() - started) / 1_000_000L, windowCount);
    } finally {
      Arrays.fill(pcm, (short) 0);
      if (acoustic != null) Arrays.fill(acoustic, 0f);
      Arrays.fill(scores[0], 0f);
      features.clear();
      while (features.remaining() >= Long.BYTES) features.putLong(0);
    }
  }

  static short[] decode(byte[] wav) throws IOException {
    // Only a 44-byte header followed by exactly 160000 samples is accepted: ten seconds of 16 kHz
    // mono 16-bit PCM.
    if (wav == null || wav.length != 44 + 16000 * 10 * 2) {
      throw new IOException("local_wav_size");
    }
    ByteBuffer data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
    // Every header field is compared with the single allowed layout, so any other rate, channel
    // count, sample width or size is refused.
    if (data.getInt() != 0x46464952 || data.getInt() != 320036
        || data.getInt() != 0x45564157 || data.getInt() != 0x20746d66
        || data.getInt() != 16 || data.getShort() != 1 || data.getShort() != 1
        || data.getInt() != 16000 || data.getInt() != 32000
        || data.getShort() != 2 || data.getShort() != 16
        || data.getInt() != 0x61746164 || data.getInt() != 320000) {
      throw new IOException("local_wav_format");
    }
    short[] samples = new short[16000 * 10];
    data.asShortBuffer().get(samples);
    return samples;
  }

  @Override
  public synchronized void close() {
    // Idempotent; once closed, classify fails with local_model_closed.
    if (!closed) {
      closed = true;
      interpreter.close();
      model.clear();
      while (model.remaining() >= Long.BYTES) model.putLong(0);
    }
  }
}
