/*
 * Tracks six steps as flags: connection, microphone, captured, transfer, analysis and decision.
 * observe feeds them from status readings, evidence from event messages, and error records a
 * failing step. After each update, finishIfReady ends the check once all six pass. The timeout is
 * measured on the elapsed clock, but only inside observe. Once finished, all inputs are ignored.
 * state returns 0 pending, 1 passed, 2 finished without passing, or 3 failed.
 */
package fr.alveren.pilot;

/** State machine for the two-minute installation check. Evidence is only
 * accepted for the checked device and from after the check started. */
final class InstallationCheck {
  static final long DURATION_MS = 120_000L;
  final long startedAt;
  final long startedElapsed;
  final String device;
  boolean connection;
  boolean microphone;
  boolean captured;
  boolean transfer;
  boolean analysis;
  boolean decision;
  boolean finished;
  boolean interrupted;
  long completedAt;
  int failedStep = -1;
  String clip = "";
  String reason = "";
  String group = "";
  String failure = "";
  /**
   * A value of -1 means no reading has been taken yet.
   */
  private long lastMeterAt = -1;
  private long previousFrames = -1;
  private long initialCompleted = -1;

  InstallationCheck(long wallClock, long elapsedClock, String deviceId) {
    startedAt = wallClock;
    startedElapsed = elapsedClock;
    device = deviceId;
  }

  void observe(long wall, long elapsed, String messageDevice, long publishedAt,
               long meterAt, boolean meterRunning, long frames, long sampleRate, long channels,
               long completed, int hours, int nights) {
    if (finished) return;
    // An elapsed clock that runs backwards also ends the check.
    if (elapsed - startedElapsed >= DURATION_MS || elapsed < startedElapsed) {
      finish(wall);
      return;
    }
    if (device.isEmpty() || !device.equals(messageDevice)
        || publishedAt < startedAt || publishedAt > wall || wall - publishedAt > 45_000) return;
    connection = true;
    // The first retained status is the baseline, not capture evidence.
    if (initialCompleted < 0) initialCompleted = completed;
    else if (completed > initialCompleted) captured = true;
    else if (completed < initialCompleted) initialCompleted = completed;
    // A microphone check accepts only a fresh meter after the ignored first
    // reading and requires both time and the recorder's own frame counter to move.
    if (meterRunning && meterAt >= startedAt && meterAt <= wall && wall - meterAt <= 3_000
        && meterAt > lastMeterAt && frames >= 0) {
      // The first accepted reading only seeds previousFrames. A later reading with more frames and
      // a valid format proves the microphone.
      if (previousFrames >= 0 && frames > previousFrames
          && sampleRate > 0 && channels > 0) microphone = true;
      previousFrames = frames;
      lastMeterAt = meterAt;
    }
    finishIfReady(wall);
  }

  void evidence(long wall, String messageDevice, String eventId, long capturedAt,
                long received, long analyzed, long notified,
                String eventReason, String eventGroup) {
    // Unlike observe, this method does not end the check on timeout.
    if (finished || !device.equals(messageDevice) || eventId == null || eventId.isEmpty()
        || received < startedAt || received > wall) return;
    if (!clip.equals(eventId)) {
      // A new clip resets the analysis and decision observed for an earlier clip.
      clip = eventId;
      analysis = false;
      decision = false;
      reason = "";
      group = "";
    }
    transfer = true;
    // Capture can also be proven by the event's own capture time.
    if (capturedAt >= startedAt && capturedAt <= wall) captured = true;
    // Analysis may not be timed before receipt, and a decision needs analysis of the same clip.
    if (analyzed >= received && analyzed <= wall) {
      analysis = true;
      reason = eventReason;
      group = eventGroup;
    }
    if (analysis && notified >= analyzed && notified <= wall) decision = true;
    finishIfReady(wall);
  }

  void error(long wall, int step, String message) {
    // Steps 0 to 5 only; empty messages are ignored.
    if (finished || step < 0 || step > 5 || message == null || message.isEmpty()) return;
    failedStep = step;
    failure = message;
    finish(wall);
  }

  private void finishIfReady(long wall) { if (confirmed() == 6) finish(wall); }
  void finish(long wall) { finished = true; completedAt = wall; }
  /**
   * Marks the check interrupted and uses the current wall clock as the completion time.
   */
  void stop() { if (!finished) { interrupted = true; finish(System.currentTimeMillis()); } }
  boolean passed(int step) {
    // Any step outside 0 to 4 reads the decision flag.
    return step == 0 ? connection : step == 1 ? microphone : step == 2 ? captured
        : step == 3 ? transfer : step == 4 ? analysis : decision;
  }
  /**
   * A failed step shows 3 even when its flag also passed.
   */
  int state(int step) { return failedStep == step ? 3 : passed(step) ? 1 : finished ? 2 : 0; }
  int confirmed() { int value = 0; for (int i = 0; i < 6; ++i) if (passed(i)) ++value; return value; }
  boolean running() { return !finished; }
}
