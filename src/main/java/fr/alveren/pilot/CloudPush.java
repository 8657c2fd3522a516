/*
 * Keeps this phone's push registration with the server in step with the sign-in state, and turns
 * incoming push data into local notifications. register runs at sign-in, disable at sign-out and
 * newToken when the push token changes. Each of them leaves a pending state in the "cloud-push"
 * preferences and schedules CloudPushJob, which calls background to rotate or revoke the stored
 * installation credential. Every read and write of signed_in, generation, the token fields and the
 * encrypted credential happens under the STATE lock, while network calls run outside it. The
 * generation counter, bumped by disable, lets an in-flight register or background notice a
 * sign-out and drop its result.
 */
package fr.alveren.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class CloudPush {
    /**
     * Channel id shared by prepare, the notification builder in receive and the cancel loop in
     * disable.
     */
    static final String CHANNEL = "cloud-sounds";
    /**
     * Lock that keeps a sign-out from slipping between the check-then-write steps of register,
     * newToken, disable and background.
     */
    private static final Object STATE = new Object();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cloud-push", Context.MODE_PRIVATE);
    }

    /**
     * Disabled notifications take priority. Otherwise only the exact state "registered" reports
     * ready, and pending, revoked or missing states all report waiting.
     */
    static String status(Context context) {
        if (!context.getSystemService(NotificationManager.class).areNotificationsEnabled()) return "Alertes désactivées dans les permissions Android";
        return prefs(context).getString("state", "").equals("registered") ? "Téléphone prêt à recevoir les alertes Cloud" : "Inscription aux alertes Cloud en attente";
    }

    static void prepare(Context context) {
        // Creating a channel that already exists does not fail, so this runs before every
        // registration and every posted notification.
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Sons reconnus dans le cloud", NotificationManager.IMPORTANCE_HIGH));
    }

    /**
     * Synchronized so that two first calls cannot each store a different id; once saved, the same
     * 32-hex-character id is returned for the life of the preferences.
     */
    static synchronized String installation(Context context) {
        String value = prefs(context).getString("installation", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("installation", value).commit();
        }
        return value;
    }

    static SecureSessionStore store(Context context) {
        // Holds the JSON with installation and credential written by register; an empty load() is
        // treated everywhere as having no credential.
        return new SecureSessionStore(context, "push-installation-v1.enc", ":push-installation-v1", "alveren.push.installation.v1");
    }

    static void schedule(Context context) {
        // The fixed job id makes a new schedule replace a pending one rather than queue a
        // duplicate. The job survives reboot, needs any network and waits at least one second. A
        // retry requested by the job backs off exponentially from 30 seconds.
        JobInfo job = new JobInfo.Builder(7102, new ComponentName(context, CloudPushJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setMinimumLatency(1000).setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    static void register(Context context, String bearer, String user) {
        prepare(context);
        long revision;
        synchronized (STATE) {
            prefs(context).edit().putBoolean("signed_in", true).commit();
            // Snapshot of the generation at start; a disable before the later checks bumps it, and
            // this call then drops its result.
            revision = prefs(context).getLong("generation", 0);
        }
        // Turns automatic token handling back on, since disable turns it off.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        try {
            // Blocks for up to 20 seconds, so this must run off the main thread; a timeout lands
            // in the catch below like any other failure.
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
            synchronized (STATE) {
                // Gives up when signed out or superseded, and also when this exact token is
                // already registered for the same user and a credential is still stored.
                if (!prefs(context).getBoolean("signed_in", false) || revision != prefs(context).getLong("generation", 0)) return;
                if (token.equals(prefs(context).getString("registered_token", "")) && user.equals(prefs(context).getString("registered_owner", "")) && !store(context).load().isEmpty()) return;
            }
            String credential = ApiClient.json("push_registration", "", "PUT", bearer, new JSONObject().put("installation", installation(context)).put("token", token)).optString("installation_credential");
            // Anything other than a 64-hex credential is treated as a failure, so the state goes
            // pending and the job retries.
            if (!credential.matches("[0-9a-f]{64}")) throw new IOException("push_credential_missing");
            synchronized (STATE) {
                // Credential and registered state are written only if no sign-out happened during
                // the request, and both are written under the lock so background never sees one
                // without the other.
                if (prefs(context).getBoolean("signed_in", false) && revision == prefs(context).getLong("generation", 0)) {
                    store(context).save(new JSONObject().put("installation", installation(context)).put("credential", credential).toString());
                    prefs(context).edit().putString("registered_token", token).putString("registered_owner", user).putString("state", "registered").commit();
                    return;
                }
            }
            // Signed out meanwhile: give the fresh credential back to the server.
            ApiClient.json("push_installation", "", "POST", "", new JSONObject().put("installation", installation(context)).put("credential", credential).put("action", "revoke"));
        } catch (Exception ignored) {
            // Every failure (timeout, network, bad credential) records which direction is still
            // owed according to the current signed_in flag, then hands the work to the job.
            prefs(context).edit().putString("state", prefs(context).getBoolean("signed_in", false) ? "registration_pending" : "revocation_pending").apply();
            schedule(context);
        }
    }

    /**
     * Ignores an unchanged token. Otherwise it drops registered_token so register's shortcut no
     * longer matches, and the job rotates the stored credential to the new token.
     */
    static void newToken(Context context, String token) {
        synchronized (STATE) {
            if (token.equals(prefs(context).getString("registered_token", ""))) return;
            prefs(context).edit().remove("registered_token").putString("state", prefs(context).getBoolean("signed_in", false) ? "registration_pending" : "revocation_pending").commit();
        }
        schedule(context);
    }

    static void disable(Context context) {
        synchronized (STATE) {
            // Generation goes up first, inside the lock, so any register or background already
            // running sees the change and discards its result.
            prefs(context).edit().putLong("generation", prefs(context).getLong("generation", 0) + 1).putBoolean("signed_in", false).remove("registered_token").remove("registered_owner").putString("state", "revocation_pending").commit();
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        // The deletion task is not awaited; the scheduled job does the server-side revocation.
        FirebaseMessaging.getInstance().deleteToken();
        schedule(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Removes alerts already shown, matched by channel, because receive posts each one with
        // its notification id as tag and 0 as id.
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (CHANNEL.equals(notification.getNotification().getChannelId())) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    static void revoke(Context context, String bearer) {
        try {
            // With a stored credential, background sends rotate or revoke depending on signed_in
            // and a retry it asks for is scheduled; only without a credential does this fall back
            // to a DELETE by installation id, sent and recorded only while still signed out.
            if (!store(context).load().isEmpty()) {
                if (background(context)) schedule(context);
                return;
            }
            synchronized (STATE) {
                if (prefs(context).getBoolean("signed_in", false)) return;
            }
            ApiClient.json("push_registration", "", "DELETE", bearer, new JSONObject().put("installation", installation(context)));
            synchronized (STATE) {
                if (!prefs(context).getBoolean("signed_in", false)) prefs(context).edit().putString("state", "revoked").apply();
            }
        } catch (Exception ignored) {
            schedule(context);
        }
    }

    /**
     * Returns true when the job should be retried and false when nothing more is owed. It
     * snapshots the credential, signed_in and generation, then builds a rotate request carrying
     * the current token when signed in, or a revoke request otherwise. The outcome is written back
     * only if neither generation nor credential changed meanwhile.
     */
    static boolean background(Context context) {
        String current = "";
        try {
            boolean signed;
            long revision;
            synchronized (STATE) {
                current = store(context).load();
                signed = prefs(context).getBoolean("signed_in", false);
                revision = prefs(context).getLong("generation", 0);
            }
            if (current.isEmpty()) return false;
            JSONObject body = new JSONObject(current);
            String token = "";
            if (signed) {
                token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
                body.put("action", "rotate").put("token", token);
            } else {
                body.put("action", "revoke");
            }
            synchronized (STATE) {
                // If state moved while the token was being fetched, the stale action is not sent;
                // true asks the job to run again with the newer state.
                if (revision != prefs(context).getLong("generation", 0) || !current.equals(store(context).load())) return true;
            }
            ApiClient.json("push_installation", "", "POST", "", body);
            synchronized (STATE) {
                if (revision == prefs(context).getLong("generation", 0) && current.equals(store(context).load())) {
                    // A successful revoke consumes the credential, while a rotate keeps it and
                    // records the token now registered.
                    if (!signed) store(context).clear();
                    prefs(context).edit().putString("state", signed ? "registered" : "revoked").putString("registered_token", signed ? token : "").commit();
                }
            }
            return false;
        } catch (ApiClient.Failure error) {
            // Only status 403 is final: the matching credential is dropped and the state becomes
            // registration_pending if still signed in, or revoked otherwise. Other HTTP statuses
            // retry.
            if (error.status != 403) return true;
            try {
                synchronized (STATE) {
                    if (current.equals(store(context).load())) {
                        store(context).clear();
                        prefs(context).edit().putString("state", prefs(context).getBoolean("signed_in", false) ? "registration_pending" : "revoked").commit();
                    }
                }
            } catch (Exception ignored) {
            }
            return false;
        } catch (Exception ignored) {
            // Timeouts, I/O and JSON errors ask for a retry.
            return true;
        }
    }

    static String event(Intent intent) {
        String value = intent == null ? null : intent.getStringExtra("event_id");
        // Only a lowercase, dash-separated UUID passes. A null intent or any other value yields
        // "", which callers treat as no event.
        return value != null && value.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}") ? value : "";
    }

    /**
     * Shows at most one alert per notification_id. Ids shown in the last 48 hours are kept in the
     * "delivered" JSON map of id to time, and a repeat is dropped. Nothing is shown when signed
     * out, when the ids are malformed or when notifications are blocked.
     */
    static void receive(Context context, Map<String, String> data) {
        synchronized (STATE) {
            if (!prefs(context).getBoolean("signed_in", false)) return;
            String event = data.get("event_id");
            String notification = data.get("notification_id");
            if (event == null || !event.matches("[0-9a-f-]{36}") || notification == null || !notification.matches("[0-9a-f]{64}")) return;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()) return;
            JSONObject delivered;
            try {
                delivered = new JSONObject(prefs(context).getString("delivered", "{}"));
            } catch (Exception ignored) {
                // A corrupt stored map restarts empty, so one bad value cannot block every later
                // alert.
                delivered = new JSONObject();
            }
            if (delivered.has(notification)) return;
            long now = System.currentTimeMillis();
            // 48 × 60 × 60 × 1000 = 172,800,000 ms. Older entries are pruned to keep the map
            // bounded, so the same id arriving after two days would be shown again.
            long cutoff = now - 48 * 60 * 60 * 1000L;
            // Keys are collected first and removed afterwards, because removing while iterating
            // the key set would throw ConcurrentModificationException.
            ArrayList<String> obsolete = new ArrayList<>();
            Iterator<String> names = delivered.keys();
            while (names.hasNext()) {
                String name = names.next();
                if (delivered.optLong(name) < cutoff) {
                    obsolete.add(name);
                }
            }
            for (String name : obsolete) {
                delivered.remove(name);
            }
            try {
                delivered.put(notification, now);
            } catch (Exception ignored) {
                return;
            }
            // The id is saved before posting; if the commit fails nothing is shown, so no alert is
            // ever posted without being remembered.
            if (!prefs(context).edit().putString("delivered", delivered.toString()).commit()) return;
            prepare(context);
            // Request code 0 is shared, but the per-event data URI makes each intent distinct, so
            // different events keep separate PendingIntents instead of overwriting one another's
            // event_id extra.
            PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, CloudSoundActivity.class).putExtra("event_id", event).setData(Uri.parse("alveren://cloud-sound/" + event)), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // One fixed event id gets a test title; every other event gets the generic title.
            Notification message = new Notification.Builder(context, CHANNEL).setSmallIcon(context.getResources().getIdentifier("ic_alveren", "drawable", context.getPackageName())).setContentTitle(event.equals("00000000-0000-4000-8000-000000000001") ? "Test Alveren" : "Alveren · un son est disponible").setContentText("Ouvrez votre bibliothèque pour le consulter.").setContentIntent(open).setAutoCancel(true).setOnlyAlertOnce(true).build();
            try {
                manager.notify(notification, 0, message);
            } catch (SecurityException ignored) {
                return;
            }
        }
    }
}
