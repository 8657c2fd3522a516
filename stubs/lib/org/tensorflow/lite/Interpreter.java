/*
 * Stand-in for TensorFlow Lite's Interpreter (see README): no TensorFlow Lite runtime exists for
 * this JVM, so it refuses plainly to load any model. Only the members LocalAudioModel calls.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public final class Interpreter implements AutoCloseable {
    public static final class Options {
        public Options setNumThreads(int threads) { return this; }

        public Options setUseXNNPACK(boolean use) { return this; }
    }

    public Interpreter(ByteBuffer model, Options options) {
        throw new IllegalStateException("tflite_unavailable");
    }

    public Tensor getInputTensor(int index) { throw new IllegalStateException("tflite_unavailable"); }

    public Tensor getOutputTensor(int index) { throw new IllegalStateException("tflite_unavailable"); }

    public void run(Object input, Object output) { throw new IllegalStateException("tflite_unavailable"); }

    @Override public void close() {}
}
