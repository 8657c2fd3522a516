/*
 * alveren_audio: LocalAudioModel.features(short[]), the log-mel features the classifier reads.
 * 16 kHz samples, 25 ms Hann frames (400 samples) every 10 ms (160 samples), a 512-point FFT, the
 * magnitude spectrum folded into 64 mel bands from 125 Hz to 7500 Hz (HTK mel scale), and
 * log(band + 0.001). The frame count is that of whole windows of 96 frames, every 48 frames
 * (0.48 s), that start inside the clip: windows = ceil(samples / 7680), frames = 96 + 48 *
 * (windows - 1); samples past the clip's end read as zero. Ten seconds give 21 windows, 1056
 * frames. The result is frames * 64 floats, frame after frame.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define RATE 16000.0
#define WINDOW 400
#define HOP 160
#define FFT 512
#define BANDS 64

static double mel(double hz) { return 1127.0 * log(1.0 + hz / 700.0); }

/* In-place radix-2 FFT of FFT points. */
static void fft(double *re, double *im) {
    for (int i = 1, j = 0; i < FFT; i++) {
        int bit = FFT >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= FFT; len <<= 1) {
        double angle = -2.0 * M_PI / len;
        for (int i = 0; i < FFT; i += len) {
            for (int k = 0; k < len / 2; k++) {
                double wr = cos(angle * k), wi = sin(angle * k);
                double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                re[i + k + len / 2] = re[i + k] - xr; im[i + k + len / 2] = im[i + k] - xi;
                re[i + k] += xr; im[i + k] += xi;
            }
        }
    }
}

JNIEXPORT jfloatArray JNICALL
Java_fr_alveren_pilot_LocalAudioModel_features(JNIEnv *env, jclass type, jshortArray samples) {
    (void) type;
    jsize count = (*env)->GetArrayLength(env, samples);
    if (count < 1) return NULL;
    int windows = (count + 96 * HOP / 2 - 1) / (96 * HOP / 2);
    int frames = 96 + 48 * (windows - 1);
    jshort *pcm = (*env)->GetShortArrayElements(env, samples, NULL);
    float *out = calloc((size_t) frames * BANDS, sizeof(float));
    double re[FFT], im[FFT], weights[BANDS][FFT / 2 + 1];
    double low = mel(125.0), high = mel(7500.0);
    for (int b = 0; b < BANDS; b++) {
        double left = low + (high - low) * b / (BANDS + 1), centre = low + (high - low) * (b + 1) / (BANDS + 1);
        double right = low + (high - low) * (b + 2) / (BANDS + 1);
        for (int k = 0; k <= FFT / 2; k++) {
            double m = mel(k * RATE / FFT);
            double up = (m - left) / (centre - left), down = (right - m) / (right - centre);
            weights[b][k] = fmax(0.0, fmin(up, down));
        }
    }
    for (int f = 0; f < frames; f++) {
        for (int i = 0; i < FFT; i++) {
            long at = (long) f * HOP + i;
            double value = i < WINDOW && at < count ? pcm[at] / 32768.0 : 0.0;
            re[i] = value * (0.5 - 0.5 * cos(2.0 * M_PI * i / WINDOW));
            im[i] = 0.0;
        }
        fft(re, im);
        for (int b = 0; b < BANDS; b++) {
            double sum = 0.0;
            for (int k = 0; k <= FFT / 2; k++) sum += weights[b][k] * sqrt(re[k] * re[k] + im[k] * im[k]);
            out[(size_t) f * BANDS + b] = (float) log(sum + 0.001);
        }
    }
    (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);
    jfloatArray result = (*env)->NewFloatArray(env, frames * BANDS);
    if (result != NULL) (*env)->SetFloatArrayRegion(env, result, 0, frames * BANDS, out);
    free(out);
    return result;
}
