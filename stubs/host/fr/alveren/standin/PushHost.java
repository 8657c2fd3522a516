/*
 * Host stand-in for Firebase Cloud Messaging's delivery (see README): takes the data messages
 * the cloud stand-in queued in fcm.json for this app's FCM token and hands each one to the app's
 * FirebaseMessagingService, as FCM does. Used by the tests and the start command.
 */
package fr.alveren.standin;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushHost {
    private PushHost() {}

    /** Delivers the queued messages to service and returns how many there were. */
    public static int deliver(FirebaseMessagingService service) throws Exception {
        Path queue = Paths.get(System.getProperty("alveren.stand-ins"), "fcm.json");
        if (!Files.exists(queue)) return 0;
        String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 5, TimeUnit.SECONDS);
        JSONObject all = new JSONObject(new String(Files.readAllBytes(queue), StandardCharsets.UTF_8));
        JSONArray messages = all.optJSONArray(token);
        if (messages == null) return 0;
        all.remove(token);
        Files.write(queue, all.toString().getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < messages.length(); i++) {
            Map<String, String> data = new HashMap<>();
            JSONObject message = messages.getJSONObject(i);
            for (java.util.Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, message.getString(key));
            }
            service.onMessageReceived(new RemoteMessage(data));
        }
        return messages.length();
    }
}
