/*
 * Stand-in for the Credential Manager library, which cannot be had here (see README): only the
 * members GoogleLogin calls.
 * An option is the request data of one credential type.
 */
package androidx.credentials;

import android.os.Bundle;

public abstract class CredentialOption {
    final Bundle request;

    protected CredentialOption(Bundle request) { this.request = request; }
}
