/*
 * Drives self-update of the app's own package. A single worker thread fetches a JSON manifest over
 * HTTPS and has NativeCore judge it against the installed version, SDK and ABI, producing a Plan.
 * It then downloads the APK resumably into download.part, verifies it, renames it to verified.apk
 * and hands it to PackageInstaller. Every background job goes through submit, which holds the
 * shared gate and sets the string state, then posts advance to chain check, download and install.
 * The UI hears of changes only through notifyUi, and the install outcome returns through
 * installResult.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Process-wide singleton. state, message, received and plan are volatile because the worker thread
 * writes them while the main thread reads them to build captions and labels.
 */
final class AndroidUpdates {
  /**
   * Besides being the manifest source, open compares addresses against this constant to give the
   * manifest the shorter 20 s deadline.
   */
  static final String MANIFEST = "https://mcp.acme.example/downloads/android-update.json";
  private static AndroidUpdates instance;
  final Context app;
  final File directory;
  final File part;
  final File ready;
  final File planFile;
  final File partKey;
  /**
   * Allows one submitted job at a time; busy, buttonLabel, check and advance all consult it to
   * avoid starting or chaining a second job.
   */
  final UpdateFiles.Gate gate = new UpdateFiles.Gate();
  /**
   * One thread, so check, download and install jobs can never overlap even apart from the gate.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set by pause and reset by every submit; the worker reads it to report an interrupted transfer
   * as "paused" instead of "error".
   */
  final AtomicBoolean cancelled = new AtomicBoolean();
  /**
   * Weak references keep the application-lifetime singleton from holding a finished activity or
   * its listener.
   */
  private WeakReference<Listener> listener = new WeakReference<>(null);
  private WeakReference<Activity> foreground = new WeakReference<>(null);
  private AlertDialog progressDialog;
  /**
   * Values used here are idle, checking, available, up_to_date, incompatible, downloading,
   * verifying, ready, installing, confirmation, paused and error.
   */
  volatile String state = "idle";
  volatile String message = "Version installée · vérification à la réouverture";
  /**
   * The connection currently in flight, published so pause on the main thread can disconnect it
   * and unblock the worker.
   */
  volatile HttpsURLConnection connection;
  /**
   * Bytes of download.part so far, starting at the resumed length; caption turns it into a
   * percentage.
   */
  volatile long received;
  volatile Plan plan;
  /**
   * Chaining flags read by advance. manual sets them; onStop, pause and advance (when no live
   * activity is found) clear them.
   */
  private boolean downloadAfterCheck;
  private boolean installAfterDownload;
  /**
   * Set before leaving for settings or the system confirmation, so the next opened call skips its
   * automatic check once.
   */
  private boolean skipNextOpen;
  /**
   * The system's user-action intent from a pending install; manual relaunches it until a final
   * status arrives.
   */
  private Intent confirmation;
  /**
   * Timer per connection from RequestBudget.arm. Each is removed and cancelled whenever its
   * connection is closed, so a leftover timer never disconnects a later request.
   */
  private final ConcurrentMap<HttpsURLConnection, ScheduledFuture<?>> deadlines = new ConcurrentHashMap<>();
  /**
   * Session id awaiting a status broadcast, or -1 for none; installationTimedOut acts only while
   * it still matches.
   */
  private int waitingSession = -1;

  /**
   * Lazily created under the class lock; storing the application context keeps no activity alive.
   */
  static synchronized AndroidUpdates get(Context context) {
    if (instance == null) instance = new AndroidUpdates(context.getApplicationContext());
    return instance;
  }

  /**
   * Rebuilds state from the saved manifest by re-parsing it against the currently installed
   * version. After a successful update, newer comes back false and every cached file is dropped.
   */
  private AndroidUpdates(Context app) {
    this.app = app;
    directory = new File(app.getFilesDir(), "updates");
    directory.mkdirs();
    part = new File(directory, "download.part");
    ready = new File(directory, "verified.apk");
    planFile = new File(directory, "manifest.json");
    partKey = new File(directory, "partial-key.txt");
    try {
      // With no saved manifest the defaults stand: state idle and the reopening message.
      if (!planFile.isFile()) return;
      plan = parse(readText(planFile, 16384));
      if (!plan.newer) {
        clearCache();
        plan = null;
        message = "Version " + installed().versionName + " installée";
      } else if (part.isFile()) {
        message = "Téléchargement interrompu · reprise disponible";
      } else if (ready.isFile()) {
        message = "Mise à jour téléchargée · vérification avant installation";
      }
    } catch (Exception ignored) {
      // An unreadable or rejected saved manifest discards the partial and verified files too, so
      // none is ever paired with an unknown plan.
      clearCache();
      plan = null;
    }
  }

  /**
   * Refreshes at once so a newly shown screen picks up the current caption.
   */
  void attach(Activity activity, Listener callback) {
    foreground = new WeakReference<>(activity);
    listener = new WeakReference<>(callback);
    notifyUi();
  }

  /**
   * Clears only when the same activity detaches, so an older activity being destroyed cannot
   * unhook a newer one.
   */
  void detach(Activity activity) {
    if (foreground.get() == activity) {
      foreground.clear();
      listener.clear();
    }
  }

  /**
   * Leaving the foreground stops network work and drops any pending chain; the dialog is dismissed
   * because it belongs to this activity.
   */
  void onStop(Activity activity) {
    if (foreground.get() != activity) return;
    foreground.clear();
    downloadAfterCheck = false;
    installAfterDownload = false;
    if (progressDialog != null) progressDialog.dismiss();
    pause();
  }

  /**
   * Each open triggers an automatic check, except while an install awaits the system or once after
   * returning from settings or confirmation.
   */
  void opened(Activity activity, Listener callback) {
    attach(activity, callback);
    if (state.equals("installing") || state.equals("confirmation")) {
      notifyUi();
      return;
    }
    if (skipNextOpen) {
      skipNextOpen = false;
      notifyUi();
      return;
    }
    check(false);
  }

  boolean busy() { return gate.active() || state.equals("installing"); }

  /**
   * Priority order: running job, pending confirmation, verified file, resumable partial, then the
   * default label.
   */
  String buttonLabel() {
    if (gate.active()) return state.equals("verifying") ? "Vérification en cours…" : state.equals("installing") ? "Préparation Android…" : "En cours…";
    if (confirmation != null) return "Confirmer dans Android";
    if (ready.isFile()) return "Installer la mise à jour";
    if (part.isFile() && plan != null && plan.newer) return "Reprendre la mise à jour";
    return "Mettre à jour";
  }

  String caption() {
    // Capped at 99 so 100 % is never shown before verification; for example 5000000 of 5000000
    // bytes gives 100, shown as 99.
    String percent = state.equals("downloading") && plan != null ? " · " + Math.min(99, received * 100 / plan.size) + " %" : "";
    // Falls back to the bare message if the package lookup throws.
    try { return "Acme " + installed().versionName + " · " + message + percent; }
    catch (Exception e) { return message; }
  }

  /**
   * The user's update action. It shows the dialog, then relaunches a pending confirmation,
   * installs a verified file, downloads a known newer compatible plan, or checks first with
   * downloadAfterCheck set so advance continues.
   */
  void manual(Activity activity) {
    foreground = new WeakReference<>(activity);
    showProgress(activity);
    // While a job runs the press only brings up the dialog.
    if (gate.active() || state.equals("installing")) return;
    if (confirmation != null) { launchConfirmation(activity); return; }
    Plan current = plan;
    if (current != null && current.newer && current.compatible) {
      if (ready.isFile()) requestInstall(activity);
      else { installAfterDownload = true; download(); }
    } else {
      downloadAfterCheck = true;
      check(true);
    }
  }

  /**
   * Asks for signing data because installedCertificate reads it; the flag changes at SDK 28.
   */
  private PackageInfo installed() throws Exception {
    return app.getPackageManager().getPackageInfo(ApkTrust.PACKAGE, Build.VERSION.SDK_INT >= 28
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
  }

  private long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * NativeCore receives the raw manifest plus installed code, name, SDK and an arm64 flag. Its
   * JSON reply must hold a manifest object and the update_available and compatible booleans that
   * Plan reads.
   */
  private Plan parse(String raw) throws Exception {
    PackageInfo info = installed();
    boolean arm64 = Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a");
    JSONObject request = new JSONObject()
        .put("raw_manifest", raw)
        .put("installed_code", code(info))
        .put("installed_name", info.versionName)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("arm64", arm64);
    return new Plan(raw, new JSONObject(NativeCore.call("update_manifest", request.toString())));
  }

  private String installedCertificate() throws Exception {
    PackageInfo info = installed();
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= 28) {
      signatures = info.signingInfo.getApkContentsSigners();
    } else {
      @SuppressWarnings("deprecation")
      Signature[] legacy = info.signatures;
      signatures = legacy;
    }
    // Exactly one signer is required. The SecurityException makes publicError show the integrity
    // message and makes submit delete the downloaded files.
    if (signatures == null || signatures.length != 1) throw new SecurityException("installed_signers");
    return ApkTrust.fingerprint(signatures[0].toByteArray());
  }

  interface RunnableWithError { void run() throws Exception; }

  /**
   * A call made while the gate is held is dropped silently. The finally releases the gate before
   * posting advance, so advance sees it free and can start the next step.
   */
  private void submit(String nextState, RunnableWithError task) {
    if (!gate.enter()) return;
    cancelled.set(false);
    state = nextState;
    notifyUi();
    worker.execute(() -> {
      try {
        task.run();
      } catch (Exception e) {
        // pause disconnects the socket, so the worker fails with an I/O error; that failure
        // becomes "paused" and download.part is kept for resuming.
        if (cancelled.get()) { state = "paused"; message = "Téléchargement interrompu · appuyez pour reprendre"; }
        else {
          // Only integrity failures delete files; timeouts and other I/O errors keep the partial
          // copy, matching publicError's wording.
          state = "error"; message = publicError(e);
          // Files that failed integrity checks are never kept for a resume
          if (e instanceof SecurityException || "update_hash".equals(e.getMessage())
              || "update_overlong".equals(e.getMessage())) { part.delete(); ready.delete(); partKey.delete(); }
        }
      } catch (LinkageError impossible) {
        // A LinkageError from the task ends it with a fixed message and drops both chaining flags
        // so advance does nothing.
        state = "error"; downloadAfterCheck = false; installAfterDownload = false;
        message = "La vérification locale n’est pas disponible sur cet Android. Utilisez le lien APK direct dans Chrome, puis la confirmation Android.";
      }
      finally { connection = null; gate.leave(); notifyUi(); main.post(this::advance); }
    });
  }

  void check(boolean clear) {
    if (gate.active()) return;
    // Set before submit so its first notifyUi already shows the checking message.
    message = "Vérification sur Acme…";
    submit("checking", () -> {
      HttpsURLConnection checked = open(MANIFEST);
      try {
        // Redirects are disabled in open, so a redirect response lands here as a non-200 failure.
        if (checked.getResponseCode() != 200) throw new IOException("update_manifest_http");
        String type = checked.getContentType();
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/json")) throw new IOException("update_manifest_type");
        // Read through ApiClient.readBounded with the same 16384-byte limit the constructor uses
        // for the stored copy.
        String raw = new String(ApiClient.readBounded(checked.getInputStream(), 16384), StandardCharsets.UTF_8);
        // A check paused after the body arrived stops here instead of replacing the plan.
        if (cancelled.get()) throw new InterruptedIOException();
        Plan fresh = parse(raw);
        // A different key means a different release, so partial and verified files of the old one
        // are discarded.
        if (plan == null || !plan.key.equals(fresh.key)) {
          part.delete(); ready.delete(); partKey.delete();
        }
        plan = fresh;
        // The raw text is saved, not the parsed result, so later runs re-evaluate it against
        // whatever version is then installed.
        save(planFile, raw);
        if (!fresh.compatible) { state = "incompatible"; message = "Cette version nécessite un autre Android ou processeur"; }
        else if (!fresh.newer) { clearCache(); state = "up_to_date"; message = "L’application est à jour"; }
        else { state = "available"; message = "Version " + fresh.name + " disponible · appuyez sur Mettre à jour"; }
      } finally {
        // Runs on success and failure; the deadline is cancelled before disconnecting, and
        // connection is cleared only if it still points here.
        ScheduledFuture<?> active = deadlines.remove(checked);
        if (active != null) active.cancel(false);
        checked.disconnect();
        if (connection == checked) connection = null;
      }
    });
  }

  /**
   * Only checking and downloading are interrupted; verifying and installing run to completion.
   * cancelled is set before disconnecting so the worker sees it when its read fails.
   */
  private void pause() {
    downloadAfterCheck = false;
    installAfterDownload = false;
    if (state.equals("downloading") || state.equals("checking")) {
      cancelled.set(true);
      HttpsURLConnection active = connection;
      if (active != null) {
        ScheduledFuture<?> deadline = deadlines.remove(active);
        if (deadline != null) deadline.cancel(false);
        active.disconnect();
        if (connection == active) connection = null;
      }
    }
  }

  /**
   * Only one dialog is shown at a time. The positive and neutral handlers are attached in the show
   * listener, replacing the builder's, so those presses leave the dialog open.
   */
  private void showProgress(Activity activity) {
    if (progressDialog != null && progressDialog.isShowing()) return;
    progressDialog = new AlertDialog.Builder(activity).setTitle("Mise à jour Acme")
        .setMessage(caption()).setPositiveButton(buttonLabel(), null)
        .setNegativeButton("Plus tard", (dialog, ignored) -> pause())
        .setNeutralButton("Suspendre", null).create();
    progressDialog.setOnShowListener(ignored -> {
      progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> manual(activity));
      progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> pause());
      refreshProgress();
    });
    progressDialog.setOnCancelListener(ignored -> pause());
    // Clearing the field lets the next showProgress build a fresh dialog.
    progressDialog.setOnDismissListener(ignored -> progressDialog = null);
    progressDialog.show();
  }

  private void refreshProgress() {
    if (progressDialog == null || !progressDialog.isShowing()) return;
    progressDialog.setMessage(caption());
    Button confirm = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // Disabled during any job, matching manual's early return.
    if (confirm != null) { confirm.setText(buttonLabel()); confirm.setEnabled(!busy()); }
    Button suspend = progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
    if (suspend != null) suspend.setEnabled(gate.active() && (state.equals("checking") || state.equals("downloading")));
  }

  /**
   * Runs on the main thread after every job. Example: manual with no plan sets downloadAfterCheck;
   * check ends "available"; advance starts download with installAfterDownload; download ends
   * "ready"; advance calls requestInstall.
   */
  private void advance() {
    if (gate.active()) return;
    Activity activity = foreground.get();
    // A missing or closing activity cancels the chain, since install needs an activity for its
    // dialogs.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      downloadAfterCheck = false; installAfterDownload = false; return;
    }
    if (state.equals("available") && downloadAfterCheck) { downloadAfterCheck = false; installAfterDownload = true;
      if (ready.isFile()) { installAfterDownload = false; requestInstall(activity); } else download(); return; }
    if (state.equals("ready") && installAfterDownload) { installAfterDownload = false; requestInstall(activity); }
  }

  /**
   * Every request, including the manifest's apk_url, must be HTTPS to the fixed host on the
   * default port with no user info; with redirects off, no other server is contacted.
   */
  private HttpsURLConnection open(String address) throws Exception {
    URL url = new URL(address);
    // Only the fixed update host, on the default HTTPS port, is accepted
    if (!url.getProtocol().equals("https") || !url.getHost().equals("mcp.acme.example")
        || url.getPort() != -1 || url.getUserInfo() != null)
      throw new SecurityException("update_host");
    HttpsURLConnection opened = (HttpsURLConnection) url.openConnection();
    opened.setInstanceFollowRedirects(false);
    opened.setConnectTimeout(15000);
    opened.setReadTimeout(20000);
    // Identity encoding keeps byte counts and Range offsets equal to file offsets.
    opened.setRequestProperty("Accept-Encoding", "identity");
    opened.setRequestProperty("Cache-Control", "no-cache");
    opened.setRequestProperty("User-Agent", "AcmeAndroidUpdater/0.4.12");
    // Arms disconnect as the deadline action: 20000 ms for the manifest, 90000 ms for APK
    // transfers.
    deadlines.put(opened, RequestBudget.arm(
        opened::disconnect, address.equals(MANIFEST) ? 20000L : 90000L));
    connection = opened;
    return opened;
  }

  /**
   * Only starts for a newer, compatible plan. The job re-parses the stored manifest so newer is
   * judged against the version installed when the job runs.
   */
  private void download() {
    Plan current = plan;
    if (current == null || !current.newer || !current.compatible) return;
    submit("downloading", () -> {
      Plan fresh = parse(current.raw);
      if (!fresh.newer) throw new SecurityException("no_update");
      // A partial file is only resumed when it belongs to the same manifest entry
      if (!partKey.isFile() || !readText(partKey, 512).equals(fresh.key)) {
        part.delete(); ready.delete(); save(partKey, fresh.key);
      }
      // Progress resumes from the existing partial length rather than zero.
      received = part.isFile() ? part.length() : 0;
      message = "Téléchargement depuis Acme";
      // A one-element array because the lambda cannot reassign a local; it limits UI refreshes to
      // one per 150 ms.
      final long[] lastUpdate = new long[1];
      // UpdateFiles.download gets this opener, which is called with the byte offset to resume
      // from, plus the cancel flag and a progress callback.
      UpdateFiles.download(part, fresh.size, fresh.sha, offset -> {
        HttpsURLConnection opened = open(fresh.url);
        try {
          // A Range header is sent only when resuming; a fresh download asks for the whole file.
          if (offset > 0) opened.setRequestProperty("Range", "bytes=" + offset + '-');
          int code = opened.getResponseCode();
          String encoding = opened.getHeaderField("Content-Encoding");
          String type = opened.getContentType();
          // Accepts only a full (200) or partial (206) response.
          if (code != 200 && code != 206) throw new IOException("update_http");
          if ((encoding != null && !encoding.equalsIgnoreCase("identity"))
              || type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/vnd.android.package-archive"))
            throw new IOException("update_content_type");
          InputStream input = opened.getInputStream();
          // Closing the reply also cancels this connection's deadline and disconnects it.
          return new UpdateFiles.Reply(code, opened.getContentLengthLong(), opened.getHeaderField("Content-Range"), input) {
            @Override public void close() throws IOException {
              try {
                ScheduledFuture<?> active = deadlines.remove(opened);
                if (active != null) active.cancel(false);
                opened.disconnect();
                if (connection == opened) connection = null;
              } finally {
                super.close();
              }
            }
          };
        } catch (Exception e) {
          // Failures before the reply is handed back are torn down here, since no caller holds a
          // reply to close.
          ScheduledFuture<?> active = deadlines.remove(opened);
          if (active != null) active.cancel(false);
          opened.disconnect();
          if (connection == opened) connection = null;
          throw e;
        }
      }, cancelled, count -> {
        received = count;
        long now = SystemClock.elapsedRealtime();
        if (now - lastUpdate[0] > 150) { lastUpdate[0] = now; notifyUi(); }
      });
      // "verifying" is not a state pause interrupts, so a finished transfer is always checked.
      state = "verifying";
      message = "Vérification du fichier et de la signature…";
      notifyUi();
      verify(part, fresh);
      // verified.apk appears only by an atomic rename after every check passed, so its presence
      // means a fully verified file.
      Files.move(part.toPath(), ready.toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
      partKey.delete();
      state = "ready";
      message = "Mise à jour vérifiée · confirmez l’installation dans Android";
    });
  }

  /**
   * Checks size and SHA-256, then that the APK is signed by the installed certificate, then that
   * Android can read it and its minSdk fits this device. Finally ApkTrust.metadata compares
   * package, version code and name with the manifest and the installed code.
   */
  private void verify(File file, Plan wanted) throws Exception {
    UpdateFiles.verify(file, wanted.size, wanted.sha);
    ApkTrust.verifySignature(file, Build.VERSION.SDK_INT, installedCertificate());
    PackageInfo metadata = app.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
    if (metadata == null || metadata.applicationInfo == null
        || metadata.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new SecurityException("apk_metadata");
    ApkTrust.metadata(
        metadata.packageName, code(metadata), metadata.versionName,
        wanted.code, wanted.name, code(installed()));
  }

  private void requestInstall(Activity activity) {
    // Without install permission a dialog leads to the settings screen for this package, with
    // request code 73; skipNextOpen stops the return from re-checking.
    if (!app.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(activity).setTitle("Autorisation Android")
          .setMessage("Android doit autoriser Acme à proposer ses mises à jour. Vous gardez la confirmation de chaque installation.")
          .setNegativeButton("Plus tard", null)
          .setPositiveButton("Ouvrir les réglages", (dialog, ignored) -> {
            try {
              skipNextOpen = true;
              activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + ApkTrust.PACKAGE)), 73);
            } catch (Exception ignoredError) {
              message = "Android ne permet pas d’ouvrir cette autorisation"; notifyUi();
            }
          }).show();
      return;
    }
    Plan current = plan;
    if (current == null) return;
    submit("installing", () -> {
      Plan fresh = parse(current.raw);
      // The file is verified again on every install attempt, so one altered after download is
      // rejected.
      verify(ready, fresh);
      // Without a foreground activity the verified file is kept and the state returns to ready.
      if (foreground.get() == null) { state = "ready"; message = "Mise à jour prête · revenez pour l’installer"; return; }
      PackageInstaller installer = app.getPackageManager().getPackageInstaller();
      // An earlier session id from preferences is abandoned if it still belongs to this app, so
      // retries do not pile up sessions.
      int stored = app.getSharedPreferences("alveren-updates", Context.MODE_PRIVATE).getInt("session", -1);
      for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
        if (session.getSessionId() == stored
            && ApkTrust.PACKAGE.equals(session.getAppPackageName()))
          installer.abandonSession(stored);
      }
      PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      parameters.setAppPackageName(ApkTrust.PACKAGE);
      parameters.setSize(fresh.size);
      parameters.setInstallReason(PackageManager.INSTALL_REASON_USER);
      if (Build.VERSION.SDK_INT >= 31)
        parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
      int id = installer.createSession(parameters);
      // Stored so installResult can match broadcasts and a later attempt can abandon the session.
      app.getSharedPreferences("alveren-updates", Context.MODE_PRIVATE).edit().putInt("session", id).apply();
      boolean committed = false;
      try (PackageInstaller.Session session = installer.openSession(id);
           InputStream source = new FileInputStream(ready)) {
        // The write stream must be closed before the session is committed
        try (OutputStream output = session.openWrite("base.apk", 0, fresh.size)) {
          byte[] bytes = new byte[32768];
          int count;
          while ((count = source.read(bytes)) != -1) output.write(bytes, 0, count);
          // fsync flushes the written bytes before the stream closes and the session commits.
          session.fsync(output);
        }
        Intent status = new Intent(app, UpdateInstallReceiver.class).setAction("fr.alveren.pilot.UPDATE_STATUS");
        // On SDK 31 and up the PendingIntent must be mutable so the installer can add its status
        // extras.
        int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent statusIntent = PendingIntent.getBroadcast(
            app, id, status, PendingIntent.FLAG_UPDATE_CURRENT | mutable);
        message = "Android prépare la confirmation d’installation";
        waitingSession = id;
        // Watchdog: if no status arrives within 30 s, installationTimedOut returns the state to
        // ready.
        main.postDelayed(() -> installationTimedOut(id), 30000);
        notifyUi();
        session.commit(statusIntent.getIntentSender());
        committed = true;
      } finally {
        // A session that failed before commit is abandoned instead of lingering.
        if (!committed) installer.abandonSession(id);
      }
    });
  }

  private void installationTimedOut(int session) {
    // Acts only if this session is still awaited, still installing and no job holds the gate.
    if (waitingSession == session && state.equals("installing") && !gate.active()) {
      state = "ready";
      installAfterDownload = false;
      message = "Android n’a pas confirmé l’installation. Le fichier vérifié est conservé · appuyez pour réessayer";
      notifyUi();
    }
  }

  void permissionReturned() {
    message = app.getPackageManager().canRequestPackageInstalls()
        ? "Autorisation accordée · appuyez pour installer" : "Installation non autorisée · version actuelle conservée";
    notifyUi();
  }

  void installResult(Intent data) {
    int current = app.getSharedPreferences("alveren-updates", Context.MODE_PRIVATE).getInt("session", -1);
    // Broadcasts for other sessions are ignored. The defaults differ (-2 against -1), so a missing
    // extra never matches a missing preference.
    if (data.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) != current) return;
    int status = data.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    waitingSession = -1;
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // Kept so manual can relaunch it if this launch is missed.
      confirmation = data.getParcelableExtra(Intent.EXTRA_INTENT);
      state = "confirmation";
      message = "Android demande votre confirmation";
      Activity activity = foreground.get();
      if (activity != null && !activity.isFinishing()) main.post(() -> launchConfirmation(activity));
    } else {
      // Any final status ends the session, so its id is forgotten.
      app.getSharedPreferences("alveren-updates", Context.MODE_PRIVATE).edit().remove("session").apply();
      confirmation = null;
      if (status == PackageInstaller.STATUS_SUCCESS) { clearCache(); state = "up_to_date"; message = "Mise à jour installée"; }
      else {
        // Failures keep verified.apk and return to ready, so a retry skips downloading.
        state = "ready";
        message = status == PackageInstaller.STATUS_FAILURE_STORAGE
            ? "Espace insuffisant pour installer la mise à jour"
            : status == PackageInstaller.STATUS_FAILURE_BLOCKED
            ? "Android a bloqué l’installation. Consultez son message"
            : status == PackageInstaller.STATUS_FAILURE_ABORTED
            ? "Installation annulée · version actuelle conservée"
            : "Installation non terminée · version actuelle conservée";
      }
    }
    notifyUi();
  }

  private void launchConfirmation(Activity activity) {
    Intent pending = confirmation;
    if (pending == null) return;
    // skipNextOpen is set first so returning from the system screen does not start a check.
    try { skipNextOpen = true; activity.startActivity(pending); }
    catch (Exception e) {
      // If the intent cannot be started it is dropped and the state returns to ready, so the next
      // manual reinstalls.
      confirmation = null; state = "ready"; message = "Ouvrez à nouveau Mettre à jour pour reprendre la confirmation";
    }
    notifyUi();
  }

  /**
   * Deletes the persisted manifest as well, so the next start returns to idle.
   */
  private void clearCache() { part.delete(); ready.delete(); partKey.delete(); planFile.delete(); }

  /**
   * Safe to call from the worker, since it posts to the main looper; it refreshes both the dialog
   * and the listener.
   */
  private void notifyUi() {
    main.post(() -> {
      refreshProgress();
      Listener current = listener.get();
      if (current != null) current.updateChanged();
    });
  }

  interface Listener { void updateChanged(); }

  private static String readText(File file, int limit) throws Exception {
    try (InputStream input = new FileInputStream(file)) {
      return new String(ApiClient.readBounded(input, limit), StandardCharsets.UTF_8);
    }
  }

  /**
   * Writes to a .tmp sibling, syncs it, then renames it atomically, so readers see either the old
   * or the new content, never a partial one.
   */
  private static void save(File file, String value) throws Exception {
    File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      output.write(value.getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * Checked in order: integrity or signature, then timeout, then malformed manifest, then any
   * other interruption.
   */
  private String publicError(Exception e) {
    String code = e.getMessage();
    if (e instanceof SecurityException || "update_hash".equals(code))
      return "Mise à jour refusée : intégrité, signature ou version non valide";
    if (e instanceof SocketTimeoutException)
      return "Le serveur de téléchargement ne répond pas à temps. La copie reçue est conservée · réessayez pour reprendre";
    if (e instanceof IllegalArgumentException)
      return "Le manifeste de mise à jour est invalide ou incompatible";
    return "Vérification ou téléchargement interrompu. Réessayez pour reprendre";
  }

  /**
   * Plan is the NativeCore verdict plus manifest fields. key joins code, size, hash and URL, for
   * example "42:1048576:<sha>:<url>"; any change to one invalidates partial downloads.
   */
  static final class Plan {
    final String raw, url, sha, name, key;
    final long size, code;
    final boolean newer, compatible;
    Plan(String raw, JSONObject response) throws Exception {
      this.raw = raw;
      JSONObject manifest = response.getJSONObject("manifest");
      url = manifest.getString("apk_url");
      sha = manifest.getString("sha256");
      name = manifest.getString("version_name");
      size = manifest.getLong("size_bytes");
      code = manifest.getLong("version_code");
      newer = response.getBoolean("update_available");
      compatible = response.getBoolean("compatible");
      key = code + ":" + size + ":" + sha + ":" + url;
    }
  }
}
