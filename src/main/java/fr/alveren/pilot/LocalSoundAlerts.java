/*
 * Posts a high-importance Android notification once per device and clip when a clip whose decision
 * is "selected" has been saved, but only when notifications are allowed by the app switch, the
 * channel importance and, from API 33, the runtime permission. Keys already alerted are kept in
 * SharedPreferences, newest first, capped at 4000, so repeated calls for the same clip stay
 * silent. Titles and texts are in French.
 */
package fr.alveren.pilot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;

final class LocalSoundAlerts {
  static final String CHANNEL = "selected-sounds";
  static final int ID = 2410;

  static void prepare(Context c) {
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Sons détectés", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Alerte après reconnaissance et sauvegarde d’un son choisi");
    channel.enableVibration(true);
    manager(c).createNotificationChannel(channel);
  }

  private static NotificationManager manager(Context c) {
    return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  static boolean enabled(Context c) {
    // The channel is created first, so getNotificationChannel below finds it.
    prepare(c);
    // Respect Android's channel importance, not only the app-level switch.
    return manager(c).areNotificationsEnabled() &&
        manager(c).getNotificationChannel(CHANNEL).getImportance() != NotificationManager.IMPORTANCE_NONE &&
        (Build.VERSION.SDK_INT < 33 || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED);
  }

  static String status(Context c) {
    return enabled(c) ? "Alertes activées après reconnaissance et sauvegarde" :
        "Alertes bloquées dans les réglages Android";
  }

  /**
   * Synchronized so that two threads cannot both pass the delivered check for the same clip before
   * either records it. Returns true only when a notification was posted.
   */
  static synchronized boolean saved(
      Context c, String deviceId, ManualArchive.Entry entry, SoundSelection.Decision decision,
      String storage) {
    if (decision == null || !decision.state.equals("selected")) return false;
    try {
      if (!enabled(c)) return false;
      SharedPreferences p = c.getSharedPreferences("local-sound-alerts", Context.MODE_PRIVATE);
      String key = deviceId + ":" + entry.id;
      JSONArray delivered = new JSONArray(p.getString("delivered", "[]"));
      for (int i = 0; i < delivered.length(); i++) if (key.equals(delivered.optString(i))) return false;
      int index = Arrays.asList(SoundGroups.IDS).indexOf(decision.group);
      // A group missing from SoundGroups.IDS produces no alert.
      if (index < 0) return false;
      String detectedAt = Instant.ofEpochSecond(entry.captured)
          .atZone(ZoneId.systemDefault())
          .format(DateTimeFormatter.ofPattern("d MMM à HH:mm", Locale.FRANCE));
      // A clip captured 300 s ago gives 300000 ms, which is above 120000, so the title reads as a
      // late sync.
      long ageMillis = System.currentTimeMillis() - entry.captured * 1_000L;
      boolean lateSync = ageMillis > 120_000L;
      String where = StorageDestinations.BOX_SD.equals(storage) ? "SD de la box" :
          StorageDestinations.SD.equals(storage) ? "SD du téléphone" : "téléphone";
      String title = (lateSync ? "Son reçu après synchronisation · " : "Son reconnu · ") + SoundGroups.LABELS[index];
      String text = "Enregistré le " + detectedAt + " · conservé sur " + where;
      // The per-clip data URI keeps each clip's PendingIntent distinct even though every one uses
      // request code 0.
      PendingIntent open = PendingIntent.getActivity(
          c, 0,
          new Intent(c, LocalPhoneActivity.class)
              .setData(Uri.parse("alveren://local-sound/" + entry.id))
              .putExtra("open_clip", entry.id).putExtra("open_device", deviceId)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new Notification.Builder(c, CHANNEL)
          .setSmallIcon(c.getResources().getIdentifier("ic_alveren", "drawable", c.getPackageName()))
          .setContentTitle(title).setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text))
          .setContentIntent(open).setAutoCancel(true).setWhen(entry.captured * 1_000L)
          .setShowWhen(true).setCategory(Notification.CATEGORY_EVENT)
          .setVisibility(Notification.VISIBILITY_PRIVATE).build();
      // The tag is per device with a fixed ID, so a newer alert for the same device replaces the
      // previous one.
      manager(c).notify("local-sound:" + deviceId, ID, notification);
      JSONArray next = new JSONArray().put(key);
      // The new key goes first and older keys follow until 4000 are kept, so the oldest ones drop
      // off.
      for (int i = 0; i < delivered.length() && next.length() < 4_000; i++) next.put(delivered.getString(i));
      p.edit().putString("delivered", next.toString()).putLong("last_delivered_at", System.currentTimeMillis()).commit();
      return true;
    } catch (Exception error) {
      Log.w("AlverenLocal", "sound_alert_failed " + error.getClass().getSimpleName());
      return false;
    }
  }
}
