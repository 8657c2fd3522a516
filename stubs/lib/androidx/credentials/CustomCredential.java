/*
 * Stand-in for the Credential Manager library, which cannot be had here (see README): only the
 * members GoogleLogin calls.
 */
package androidx.credentials;

import android.os.Bundle;

public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
