/*
 * Stand-in for the Credential Manager library, which cannot be had here (see README): only the
 * members GoogleLogin calls. There is no account chooser: Sign in with Google answers for the
 * account named in the cloud stand-in's google.json (folder given by the system property
 * alveren.stand-ins), with an ID token signed by that file's key, the way Google signs its own.
 */
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class CredentialManager {
    private CredentialManager() {}

    public static CredentialManager create(Context context) { return new CredentialManager(); }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        new Thread(() -> {
            try {
                Bundle option = request.options.get(0).request;
                JSONObject google = new JSONObject(new String(Files.readAllBytes(Paths.get(
                        System.getProperty("alveren.stand-ins", ""), "google.json")), StandardCharsets.UTF_8));
                byte[] payload = new JSONObject().put("email", google.getString("email"))
                        .put("aud", option.getString("client_id"))
                        .put("nonce", option.getString("nonce"))
                        .put("exp", System.currentTimeMillis() / 1000 + 600)
                        .toString().getBytes(StandardCharsets.UTF_8);
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(google.getString("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
                Bundle data = new Bundle();
                data.putString("id_token", base64.encodeToString(payload) + "." + base64.encodeToString(mac.doFinal(payload)));
                Credential credential = new CustomCredential(
                        "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data);
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            } catch (Exception unavailable) {
                executor.execute(() -> callback.onError(new GetCredentialException("no_account")));
            }
        }, "credential-stand-in").start();
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
