/*
 * Stand-in for the Google ID library, which cannot be had here (see README): only the members
 * GoogleLogin calls.
 */
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    GetSignInWithGoogleOption(Bundle request) { super(request); }

    public static final class Builder {
        private final Bundle request = new Bundle();

        public Builder(String serverClientId) { request.putString("client_id", serverClientId); }

        public Builder setNonce(String nonce) {
            request.putString("nonce", nonce);
            return this;
        }

        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(request); }
    }
}
