/*
 * Turns the server's device status JSON and the phone's local report into a title and message
 * State for the box screen, and decides whether monitoring may be switched on. home chooses
 * between the local report, a catalogue note and describe. mayActivate builds on offAcknowledged,
 * which builds on serverFresh, so every activation check needs a fresh server report.
 */
package fr.alveren.pilot;

import java.time.Instant;

import org.json.JSONObject;

final class BoxPresentation {
  /**
   * Device and time of the last catalogue check, shared by all callers and read or written only in
   * the synchronized methods below; an empty device with time 0 means nothing is recorded.
   */
  private static String catalogueDevice = "";
  private static long catalogueAt;

  /**
   * listening is true only for the confirmed active case in describe; local marks the states built
   * by the Wi-Fi and catalogue paths in home.
   */
  final static class State {
    final String title;
    final String description;
    final boolean listening;
    final boolean local;

    State(String title, String description, boolean listening) {
      this(title,description,listening,false);
    }

    State(String title, String description, boolean listening, boolean local) {
      this.title=title;
      this.description=description;
      this.listening=listening;
      this.local=local;
    }
  }

  static synchronized void recordCatalogue(String device,long at) {
    // Calls with no device or a non-positive time are ignored, so the previous record stays in
    // place.
    if(device==null||device.isEmpty()||at<=0) return;
    catalogueDevice=device;
    catalogueAt=at;
  }

  static synchronized void forgetCatalogue() {
    catalogueDevice=""; catalogueAt=0;
  }

  static synchronized boolean catalogueFresh(String device,long now) {
    // Fresh means the same device and at most 120 s old: recorded at 1_000_000 ms, now 1_120_000
    // is fresh, 1_120_001 is not, and an earlier now is rejected. After forgetCatalogue
    // catalogueAt is 0, so nothing matches.
    return catalogueDevice.equals(device) && catalogueAt>0 && now>=catalogueAt
      && now-catalogueAt<=120_000L;
  }

  static boolean serverFresh(JSONObject status,long now) {
    // A null status, a missing reported object or timestamp, or an unparsable ISO-8601 instant all
    // end in the catch and count as stale.
    try {
      return DeviceRules.reportFresh(Instant.parse(status.getJSONObject("reported").getString("last_seen_at")).toEpochMilli(),now);
    } catch(Exception ignored){ return false; }
  }

  static boolean offAcknowledged(JSONObject status,long now) {
    if(!serverFresh(status,now)) return false;
    JSONObject desired=status.optJSONObject("desired"), reported=status.optJSONObject("reported");
    // Each flag must be present and exactly Boolean false, since a missing key yields null and
    // fails. The revision must be non-negative and equal to consent_revision before
    // DeviceRules.stopAcknowledged is consulted.
    return desired!=null&&reported!=null
      &&Boolean.FALSE.equals(desired.opt("requested_monitoring"))
      &&Boolean.FALSE.equals(desired.opt("monitoring"))
      &&Boolean.FALSE.equals(reported.opt("local_stop"))
      &&Boolean.FALSE.equals(reported.opt("monitoring"))
      &&desired.optLong("revision",-1)>=0
      &&desired.optLong("revision",-1)==reported.optLong("consent_revision",-1)
      &&DeviceRules.stopAcknowledged(reported.has("consent_revision"), false,
        reported.optLong("consent_revision"), desired.optLong("revision"), true,
        reported.optString("boot_id"));
  }

  static boolean mayActivate(JSONObject status,long now) {
    JSONObject operating=status==null?null:status.optJSONObject("operating");
    return operating!=null&&Boolean.TRUE.equals(operating.opt("rights_active"))
      &&offAcknowledged(status,now);
  }

  static boolean sameConsent(JSONObject before,JSONObject after,long now) {
    // mayActivate guarantees that desired and reported exist, so the dereferences after it cannot
    // hit null; a change of revision or boot_id between the two snapshots fails.
    return mayActivate(before,now)&&mayActivate(after,now)
      &&before.optJSONObject("desired").optLong("revision")==after.optJSONObject("desired").optLong("revision")
      &&before.optJSONObject("reported").optString("boot_id").equals(after.optJSONObject("reported").optString("boot_id"));
  }

  static String phoneStatus(JSONObject local) {
    String result="Liaison Bluetooth du téléphone non vérifiée.";
    // The default text stays unless wake support is declared and the connection flag is present; a
    // missing subscription flag counts as subscribed.
    if(local.optBoolean("ble_wake_supported")&&local.has("ble_wake_connected"))
      result=!local.optBoolean("ble_wake_connected")?"Téléphone d’analyse déconnecté du Bluetooth de la box."
        :local.has("ble_wake_subscribed")&&!local.optBoolean("ble_wake_subscribed")?"Bluetooth connecté, notifications de réveil inactives."
        :"Bluetooth connecté. Analyse à confirmer sur le téléphone.";
    // -1 marks an absent count and adds no suffix; 1 gives " 1 extrait en attente." and 3 gives "
    // 3 extraits en attente."
    int pending=local.optInt("ble_wake_pending",-1);
    return pending<0?result:result+" "+pending+(pending==1?" extrait en attente.":" extraits en attente.");
  }

  static State home(String device,JSONObject status,JSONObject local,long localAt,long now) {
    boolean catalogue=catalogueFresh(device,now);
    // The local report counts only for the same device and only if received within the last 60 s;
    // device must be non-null whenever local is given.
    boolean phone=local!=null&&!device.isEmpty()&&device.equals(local.optString("device_id"))
      &&localAt>0&&now>=localAt&&now-localAt<=30_000L*2;
    JSONObject consent=status==null?null:status.optJSONObject("desired");
    boolean serverStopped=consent!=null&&Boolean.FALSE.equals(consent.opt("requested_monitoring"));
    String serverNote=serverStopped?"Suivi serveur désactivé.":"";
    String catalogueNote=catalogue?"Catalogue distant vérifié récemment.":"";
    // Local phone processing takes priority over any server status.
    if(phone&&"local_phone".equals(local.optString("processing"))) {
      String capture=Boolean.FALSE.equals(local.opt("recording"))?"Capture locale arrêtée."
        :local.optBoolean("recording")&&local.optBoolean("capture_available")?"Capture locale active."
        :"Capture locale à confirmer.";
      return new State("Box joignable en Wi-Fi", capture+" "+phoneStatus(local)
        +(serverNote.isEmpty()?"":" ".concat(serverNote))
        +(catalogue?" ".concat(catalogueNote):""), false, true);
    }
    JSONObject reported=status==null?null:status.optJSONObject("reported");
    // phone is tested before local is read, since local may otherwise be null.
    if(!serverFresh(status,now)&&phone&&"cloud_ai".equals(local.optString("processing")))
      return new State("Mode serveur sélectionné","Rapport serveur ancien. Confirmez l’arrêt puis attendez la réponse de la box avant toute activation.",false);
    if(reported!=null&&reported.optBoolean("local_stop")) return describe(status,now);
    // Stale server but something is still known: the title prefers the catalogue, then the Wi-Fi
    // report, then the server stop. With both, the message begins "Suivi serveur désactivé.
    // Dernier accès vérifié récemment."
    if(!serverFresh(status,now)&&(catalogue||serverStopped)) {
      String title=catalogue?"Catalogue distant accessible":phone?"Box joignable en Wi-Fi":"Suivi serveur désactivé";
      String message=(catalogue&&serverStopped?serverNote.concat(" "):"")
        +(catalogue?"Dernier accès vérifié récemment. ":"")
        +"Capture et analyse à vérifier sur le réseau de la box.";
      return new State(title,message,false,true);
    }
    return describe(status,now);
  }

  /**
   * Checks go from missing data, to staleness, to local stop, to the active case, then to stopping
   * and waiting, so a stale report is never shown as active or stopped.
   */
  static State describe(JSONObject status,long now) {
    if(status==null) return new State("État indisponible","Actualisez le compte pour vérifier votre box.",false);
    JSONObject desired=status.optJSONObject("desired"), reported=status.optJSONObject("reported");
    if(desired==null||reported==null) return new State("État indisponible","La box n’a pas encore confirmé son état.",false);
    boolean fresh=serverFresh(status,now);
    boolean recentLease;
    // A missing or unparsable lease counts as expired.
    try{recentLease=Instant.parse(desired.getString("lease_expires_at")).toEpochMilli()>now;}catch(Exception e){recentLease=false;}
    if(!fresh&&reported.optBoolean("local_stop"))
      return new State("Arrêt local à confirmer","Le dernier rapport est ancien. Confirmez l’arrêt et attendez la réponse de la box.",false);
    if(!fresh) return new State("État serveur ancien","Le dernier rapport serveur ne permet pas de confirmer la capture actuelle.",false);
    if(reported.optBoolean("local_stop"))
      return new State("Écoute arrêtée sur la box",
        "Confirmez l’arrêt avant de réactiver l’écoute.",false);
    boolean requested=desired.optBoolean("requested_monitoring");
    boolean observed=reported.optBoolean("monitoring");
    // Without an explicit capture_available, a ready storage state or a known storage mode is
    // taken as available.
    boolean captureAvailable=reported.has("capture_available")?reported.optBoolean("capture_available")
      :"ready".equals(reported.optString("storage_state"))
      ||"volatile_ram".equals(reported.optString("storage_mode"))
      ||"durable_flash".equals(reported.optString("storage_mode"));
    // Active also needs a consent_revision at least the desired revision: with revision 4, consent
    // 5 passes and consent 3 does not.
    if(requested&&desired.optBoolean("monitoring")&&observed&&recentLease&&captureAvailable
      &&reported.has("consent_revision")&&reported.optLong("consent_revision")>=desired.optLong("revision"))
      return new State("Écoute active",
        "sd_archive_pending".equals(reported.optString("loss_reason"))
        ?"Copie SD en attente · les extraits restent conservés."
        :"Box connectée · état confirmé récemment.",true);
    if(!requested&&observed) return new State("Arrêt en cours","La box doit encore confirmer votre demande.",false);
    if(requested) return new State("Écoute en attente","Box connectée · le démarrage n’est pas encore confirmé.",false);
    // Here nothing is requested or observed, but the stop must still be fully acknowledged before
    // the box is called stopped.
    if(!offAcknowledged(status,now))
      return new State("Arrêt en attente","Attendez la confirmation de la box avant d’activer l’écoute.",false);
    return new State("Écoute arrêtée",mayActivate(status,now)
      ?"Box connectée · vous pouvez activer l’écoute.":"Autorisation serveur à vérifier.",false);
  }

  static String storage(String state) {
    // state must be non-null, as switching on a null String throws; any unknown value falls
    // through to the no-card text.
    switch(state) {
      case "ready": return "Carte disponible";
      case "full": return "Carte pleine";
      case "corrupt": return "Carte à vérifier";
      case "removed": return "Carte retirée";
      default: return "Aucune carte montée";
    }
  }
}
