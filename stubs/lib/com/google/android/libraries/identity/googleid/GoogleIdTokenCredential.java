/*
 * Stand-in for the Google ID library, which cannot be had here (see README): only the members
 * GoogleLogin calls.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    private final String idToken;

    private GoogleIdTokenCredential(String idToken) { this.idToken = idToken; }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data.getString("id_token");
        if (token == null) throw new IllegalArgumentException("id_token");
        return new GoogleIdTokenCredential(token);
    }

    public String getIdToken() { return idToken; }
}
