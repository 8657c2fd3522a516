/*
 * Stand-in for the Credential Manager library, which cannot be had here (see README): only the
 * members GoogleLogin calls.
 */
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String type;
    private final Bundle data;

    Credential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public String getType() { return type; }

    public Bundle getData() { return data; }
}
