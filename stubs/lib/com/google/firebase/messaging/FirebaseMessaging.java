/*
 * Stand-in for Firebase Cloud Messaging (see README): only the members CloudPush calls. The
 * registration token is made once for this installation of the app and replaced after
 * deleteToken; messages sent to it reach the app through the host, which calls
 * CloudMessagingService.onMessageReceived as FCM does.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token = "";

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public synchronized Task<String> getToken() {
        if (token.isEmpty()) {
            byte[] raw = new byte[96];
            new SecureRandom().nextBytes(raw);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        }
        return new Task<String>().complete(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = "";
        return new Task<Void>().complete(null);
    }

    /** Nothing here makes a token on its own, so there is nothing to turn on or off. */
    public void setAutoInitEnabled(boolean enabled) {}
}
