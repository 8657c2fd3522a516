/*
 * Immutable login-request state that moves from requesting to ready, uncertain or rejected, each
 * step returning a new instance that passes the same validation. begin opens a 600_000 ms window,
 * accepted stores the challenge id and may shorten the expiry, and failed clears the challenge.
 * saved and restore round-trip the state as JSON, and restore returns null for a record that is no
 * longer live.
 */
package fr.alveren.pilot;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

final class LoginAttempt {
  final String email;
  final String binding;
  final String challenge;
  final String phase;
  final long createdAt;
  final long expiresAt;
  final boolean remember;

  private LoginAttempt(
      String email,
      String binding,
      String challenge,
      String phase,
      long createdAt,
      long expiresAt,
      boolean remember)
      throws IOException {
    // Every instance passes these checks: email of 1 to 254 chars with no line breaks, binding of
    // 43 to 128 URL-safe chars, challenge empty or 40 to 128 such chars, a known phase, a positive
    // start, a window of 1 to 600_000 ms, and ready only with a challenge.
    if (email == null
        || email.isEmpty()
        || email.length() > 254
        || email.indexOf('\n') >= 0
        || email.indexOf('\r') >= 0
        || !binding.matches("[A-Za-z0-9_-]{43,128}")
        || (!challenge.isEmpty() && !challenge.matches("[A-Za-z0-9_-]{40,128}"))
        || !Arrays.asList("requesting", "ready", "uncertain", "rejected").contains(phase)
        || createdAt < 1
        || expiresAt <= createdAt
        || expiresAt - createdAt > 600_000L
        || (phase.equals("ready") && challenge.isEmpty())) {
      throw new IOException("login_request_invalid");
    }
    this.email = email;
    this.binding = binding;
    this.challenge = challenge;
    this.phase = phase;
    this.createdAt = createdAt;
    this.expiresAt = expiresAt;
    this.remember = remember;
  }

  static LoginAttempt begin(String email, String binding, long now) throws IOException {
    return begin(email, binding, now, true);
  }

  static LoginAttempt begin(String email, String binding, long now, boolean remember)
      throws IOException {
    // Math.addExact throws ArithmeticException instead of wrapping when now is near
    // Long.MAX_VALUE.
    return new LoginAttempt(
        email,
        binding,
        "",
        "requesting",
        now,
        Math.addExact(now, 600_000L),
        remember);
  }

  LoginAttempt accepted(String id, int seconds, long now) throws IOException {
    if (seconds < 1 || seconds > 600 || !live(now)) {
      throw new IOException("login_request_expired");
    }
    // Expiry can only shrink: created at 1_000_000 and expiring at 1_600_000, accepting at
    // 1_100_000 for 300 s gives 1_400_000, while 600 s would give 1_700_000 and so stays at
    // 1_600_000.
    final long requested = now + (seconds * 1000L);
    return new LoginAttempt(
        email,
        binding,
        id,
        "ready",
        createdAt,
        Math.min(expiresAt, requested),
        remember);
  }

  LoginAttempt failed(boolean uncertain) throws IOException {
    return new LoginAttempt(
        email, binding, "", uncertain ? "uncertain" : "rejected", createdAt, expiresAt, remember);
  }

  boolean live(long now) {
    // Half-open window: live at createdAt, no longer live at exactly expiresAt.
    return now >= createdAt && now < expiresAt;
  }

  boolean ready(long now) {
    return phase.equals("ready") && !challenge.isEmpty() && live(now);
  }

  String saved() throws Exception {
    return new JSONObject()
        .put("schema", 1)
        .put("email", email)
        .put("binding", binding)
        .put("challenge_id", challenge)
        .put("phase", phase)
        .put("created_at", createdAt)
        .put("expires_at", expiresAt)
        .put("remember_device", remember)
        .toString();
  }

  static LoginAttempt restore(String value, long now) throws Exception {
    final JSONObject raw = new JSONObject(value);
    // Records carrying any code, credential or token field are refused outright rather than loaded
    // with those fields ignored.
    if (raw.optInt("schema") != 1
        || raw.has("code")
        || raw.has("credential")
        || raw.has("access_token")
        || raw.has("refresh_token")) {
      throw new IOException("login_request_invalid");
    }
    // Records without remember_device restore as not remembered, unlike begin's default of true.
    final LoginAttempt request =
        new LoginAttempt(
            raw.getString("email"),
            raw.getString("binding"),
            raw.getString("challenge_id"),
            raw.getString("phase"),
            raw.getLong("created_at"),
            raw.getLong("expires_at"),
            raw.optBoolean("remember_device", false));
    return request.live(now) ? request : null;
  }
}
