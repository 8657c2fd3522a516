/*
 * Loads the alveren_mobile native library on class initialization; call passes a method name and a
 * JSON request and returns a string.
 */
package fr.alveren.pilot;

final class NativeCore {
  static {
    System.loadLibrary("alveren_mobile");
  }

  private NativeCore() {}

  static native String call(String method, String requestJson);
}
