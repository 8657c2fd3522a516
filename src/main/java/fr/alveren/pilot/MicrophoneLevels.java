/*
 * Holds the fixed list of supported gain values and converts 16-bit sample levels to decibels
 * clamped between -96 and 0.
 */
package fr.alveren.pilot;

final class MicrophoneLevels {
  static final int[] GAINS = {
    0, 30, 60, 90, 120, 150, 180, 210, 240, 270, 300, 345, 360, 375
  };

  static boolean validGain(int value) {
    for (final int supported : GAINS) if (supported == value) return true;
    return false;
  }

  static int index(int value) {
    for (int index = 0; index < GAINS.length; index += 1) {
      if (GAINS[index] == value) return index;
    }
    return -1;
  }

  static double rms(long sumOfSquares) {
    // Full scale of a squared 16-bit sample.
    return db(sumOfSquares, 1_073_741_824d, 10);
  }

  static double peak(long absolutePeak) {
    return db(absolutePeak, 32_768d, 20);
  }

  private static double db(long value, double reference, int multiplier) {
    if (value <= 0) return -96;
    // Values at or above reference clamp to 0 dB; a peak of 16_384 gives 20 * log10(0.5), about
    // -6.02, and zero or less gives -96.
    return Math.max(-96, Math.min(0, multiplier * Math.log10(Math.min(value, reference) / reference)));
  }

  static boolean clipped(long absolutePeak) {
    // Catches both 32_767 and the 32_768 magnitude of the most negative sample.
    return absolutePeak >= 32_767;
  }
}
