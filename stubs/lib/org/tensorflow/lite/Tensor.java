/*
 * Stand-in for TensorFlow Lite's Tensor (see README); no interpreter ever hands one out here.
 */
package org.tensorflow.lite;

public interface Tensor {
    int[] shape();
}
