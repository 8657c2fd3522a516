/*
 * Stand-in for the Credential Manager library, which cannot be had here (see README): only the
 * members GoogleLogin calls.
 */
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E error);
}
