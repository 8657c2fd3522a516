/*
 * Runs Sign in with Google through the Credential Manager and hands the caller either a Google ID
 * token or a French message to show. clear asks Credential Manager to drop the signed-in state.
 * start returns a CancellationSignal for the caller to keep. After it is cancelled, or once the
 * activity is destroyed, late answers are dropped without calling Result.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

final class GoogleLogin {
    /**
     * Asynchronous outcomes arrive on the UI thread. On invalid input or a synchronous error,
     * failed is called before start returns.
     */
    interface Result {
        void token(String idToken);

        void failed(String message);
    }

    static CancellationSignal start(Activity activity, String clientId, String nonce,
            Result result) {
        CancellationSignal cancellation = new CancellationSignal();
        // The client ID must end in .apps.googleusercontent.com and the nonce must be 43 to 128
        // URL-safe characters. Otherwise no request is sent and the returned signal does nothing.
        if (!clientId.matches("[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com")
                || !nonce.matches("[A-Za-z0-9_-]{43,128}")) {
            result.failed("La configuration Google doit être vérifiée.");
            return cancellation;
        }
        try {
            // The nonce is passed into the request so that it is carried in the issued ID token.
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId)
                    .setNonce(nonce).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(option).build();
            // activity::runOnUiThread is the executor, so both callbacks run on the main thread.
            CredentialManager.create(activity).getCredentialAsync(activity, request, cancellation,
                    activity::runOnUiThread,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override public void onResult(GetCredentialResponse response) {
                            // Answers that arrive after cancellation or activity destruction are
                            // dropped, so no callback reaches a closed screen.
                            if (cancellation.isCanceled() || activity.isDestroyed()) return;
                            try {
                                // Only a custom credential of the Google ID token type is
                                // accepted. Any other type, a parse failure, or a token that is
                                // empty or over 8192 characters becomes the generic verification
                                // message.
                                if (!(response.getCredential() instanceof CustomCredential)
                                        || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                        .equals(response.getCredential().getType())) {
                                    throw new IllegalArgumentException();
                                }
                                GoogleIdTokenCredential google =
                                        GoogleIdTokenCredential.createFrom(
                                                response.getCredential().getData());
                                String token = google.getIdToken();
                                if (token.isEmpty() || token.length() > 8192) {
                                    throw new IllegalArgumentException();
                                }
                                result.token(token);
                            } catch (Exception failed) {
                                result.failed("La réponse Google n’a pas pu être vérifiée. "
                                        + "Réessayez.");
                            }
                        }

                        @Override public void onError(GetCredentialException failed) {
                            if (cancellation.isCanceled() || activity.isDestroyed()) return;
                            // User cancellation gets its own message; every other error suggests
                            // the email code instead.
                            result.failed(failed instanceof GetCredentialCancellationException
                                    ? "Connexion Google annulée."
                                    : "Connexion Google indisponible. Vous pouvez utiliser le "
                                            + "code par e-mail.");
                        }
                    });
        } catch (Exception unavailable) {
            // Catches exceptions thrown while building or sending the request; failed is then
            // called synchronously.
            result.failed("Connexion Google indisponible. Vous pouvez utiliser le code par "
                    + "e-mail.");
        }
        return cancellation;
    }

    /**
     * Fire-and-forget: both success and errors, including exceptions thrown at call time, are
     * ignored.
     */
    static void clear(Activity activity) {
        try {
            CredentialManager.create(activity).clearCredentialStateAsync(
                    new ClearCredentialStateRequest(), null, activity::runOnUiThread,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override public void onResult(Void ignored) {
                        }

                        @Override public void onError(ClearCredentialException ignored) {
                        }
                    });
        } catch (Exception ignored) {
        }
    }
}
