/*
 * Receives Firebase Cloud Messaging callbacks and passes each message's data map and each new
 * registration token to CloudPush.
 */
package fr.alveren.pilot;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class CloudMessagingService extends FirebaseMessagingService {
  @Override public void onMessageReceived(RemoteMessage message) {
    CloudPush.receive(this, message.getData());
  }

  @Override public void onNewToken(String token) {
    CloudPush.newToken(this, token);
  }
}
