/*
 * Phone-mode processing: a foreground service that, while local-phone sync_enabled holds, runs one
 * LocalPhoneSync round against the paired box after another on its own worker, and stops when the
 * setting is turned off. Each round journals every phase through PipelineJournal, alerts for the
 * clips it keeps, and keeps the last outcome, or the failure in ErrorMessages' words, in its
 * notification; a failed round is tried again on the next one.
 */
package fr.alveren.pilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rounds are chained rather than run at a fixed rate: each round posts the next one only after its
 * result is shown, so two rounds never overlap.
 */
public final class LocalPhoneService extends Service {
    static final String CHANNEL = "local-phone";
    static final int ID = 2411;
    /**
     * Time between the end of one round and the start of the next.
     */
    static final long ROUND_MILLIS = 60_000L;
    /**
     * The single worker keeps the network and model work off the main thread. shutdownNow in
     * onDestroy interrupts a round that is under way.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in onDestroy can find and drop the pending
     * round.
     */
    private final Runnable next = this::round;
    private LocalBoxDiscovery discovery;
    /**
     * Main-thread flag, set when the first valid start posts a round and cleared in onDestroy. It
     * stops a repeated start from beginning a second chain, and stops a finishing round from
     * rescheduling.
     */
    private boolean running;

    /**
     * "start" runs rounds while the setting holds; any other action stops the service.
     */
    static void launch(Context context, String action) {
        // The service is always started in the foreground, even to stop it, so onStartCommand
        // enters the foreground before deciding what to do.
        context.startForegroundService(new Intent(context, LocalPhoneService.class).setAction(action));
    }

    static boolean enabled(Context context) {
        // Off unless the user has turned it on.
        return LocalPhoneConfig.preferences(context).getBoolean("sync_enabled", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        discovery = new LocalBoxDiscovery(this);
        // Low importance keeps the ongoing notification quiet. Creating a channel that already
        // exists again on a later creation changes nothing.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "Analyse sur le téléphone", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification shown = notification("Analyse sur le téléphone · connexion à la box…");
        // A service started with startForegroundService must call startForeground, so it happens
        // before the stop check. From API 29 the data-sync type is declared.
        if (Build.VERSION.SDK_INT >= 29) startForeground(ID, shown, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(ID, shown);
        // A restart by the system after START_STICKY delivers a null intent, which also lands here
        // and stops the service. So do other actions and a disabled setting.
        if (intent == null || !"start".equals(intent.getAction()) || !enabled(this)) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only the first valid start begins the chain. Later starts while rounds are running just
        // keep the service alive.
        if (!running) {
            running = true;
            main.post(next);
        }
        return START_STICKY;
    }

    private Notification notification(String text) {
        // The icon is looked up by name at run time. BigTextStyle lets a long failure text show in
        // full.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(getResources().getIdentifier("ic_alveren", "drawable", getPackageName()))
                .setContentTitle("Analyse sur le téléphone").setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setOngoing(true).build();
    }

    private void round() {
        // Checked at the start of every round, so turning the setting off stops the service by the
        // next round at the latest. stopSelf leads to onDestroy, which clears running.
        if (!enabled(this)) {
            stopSelf();
            return;
        }
        worker.execute(() -> {
            String outcome;
            try {
                // counts holds {kept, deleted, archived}. Example: 2, 5, 1 shows "2 conservé(s) ·
                // 5 écarté(s) · 1 déjà archivé(s)". A failure is logged and shown instead, and the
                // next round tries again.
                int[] counts = sync(this, discovery);
                outcome = counts[0] + " conservé(s) · " + counts[1] + " écarté(s) · " + counts[2]
                        + " déjà archivé(s)";
            } catch (Exception failure) {
                Log.w("AlverenLocal", "round_failed " + failure.getMessage());
                outcome = ErrorMessages.localFailure(failure);
            }
            String text = outcome;
            main.post(() -> {
                // A round that finishes after onDestroy neither updates the notification nor
                // schedules another round.
                if (!running) return;
                getSystemService(NotificationManager.class).notify(ID, notification(text));
                // The delay counts from the end of this round. Example: a round lasting 20 seconds
                // starts the next one 80 seconds after it began.
                main.postDelayed(next, ROUND_MILLIS);
            });
        });
    }

    /**
     * One round with the paired box: its catalogue, each new clip read, checked and classified,
     * kept where the destination says and acknowledged; returns {kept, deleted, archived}.
     */
    static int[] sync(Context context, LocalBoxDiscovery discovery) throws Exception {
        try (LocalPhoneConfig config = LocalPhoneConfig.load(context)) {
            // Without a pairing, the round fails with local_device_identity and the notification
            // shows the failure.
            if (config == null) throw new IOException("local_device_identity");
            discovery.watch(config.service);
            String address = discovery.address(config.host);
            // The destination is read once for the whole round, and alerts and externalArchive use
            // that value. Each journal entry instead records the destination as read at that
            // event.
            String destination = StorageDestinations.effective(context);
            LocalPhoneArchive archive = LocalPhoneConfig.archive(context, config.device);
            // One-element arrays let the anonymous Source and the classifier lambda create these
            // lazily, and the finally below closes only what was created. The model opens only
            // when a clip reaches classification. The card client opens only when retainSelected,
            // or validated with the box's card as destination, needs it.
            LocalAudioModel[] model = new LocalAudioModel[1];
            LocalSdClient[] sd = new LocalSdClient[1];
            // The key array is cloned for this connection, and again for the card client, so each
            // connection holds its own copy.
            try (LocalPhoneConnection box = new LocalPhoneConnection(address, config.secret.clone(),
                    config.device)) {
                LocalPhoneSync.Source source = new LocalPhoneSync.Source() {
                    @Override public List<ManualArchive.Entry> catalogue() throws Exception { return box.catalogue(); }
                    @Override public byte[] read(ManualArchive.Entry entry) throws Exception { return box.read(entry); }
                    @Override public void acknowledge(ManualArchive.Entry entry) throws Exception { box.acknowledge(entry); }
                    @Override public void event(String phase, ManualArchive.Entry entry,
                                                SoundSelection.Decision decision) throws Exception {
                        PipelineJournal.event(context, config.device, entry, phase, decision,
                                StorageDestinations.effective(context));
                        // An alert goes out only at the stored phase, once the clip is kept.
                        if (phase.equals("stored")) LocalSoundAlerts.saved(context, config.device, entry,
                                decision, destination);
                    }
                    @Override public boolean externalArchive() { return StorageDestinations.BOX_SD.equals(destination); }
                    @Override public boolean retainSelected(ManualArchive.Entry entry, String group) throws Exception {
                        return card().retainPhoneClip(entry, group);
                    }
                    @Override public void validated(ManualArchive.Entry entry, String group) throws Exception {
                        // The card is told only when clips are kept on the box's card.
                        if (externalArchive()) card().validatedPhoneClip(entry);
                    }
                    @Override public boolean reviewRejected() {
                        // Read at each call, so a change to review_copies takes effect even within
                        // a round.
                        return LocalPhoneConfig.preferences(context).getBoolean("review_copies", false);
                    }
                    @Override public void keepForReview(ManualArchive.Entry entry, byte[] bytes,
                            SoundSelection.Decision decision, Set<String> selection,
                            List<SoundSelection.Prediction> predictions) throws Exception {
                        LocalPhoneConfig.reviews(context, config.device).keepReview(entry, bytes,
                                decision, selection, predictions);
                    }

                    /**
                     * The box's card, reached on a connection of its own.
                     */
                    private LocalSdClient card() throws Exception {
                        if (sd[0] == null) sd[0] = new LocalSdClient(address, config.secret.clone());
                        return sd[0];
                    }
                };
                // The progress callback does nothing; the counts come back in the returned array.
                // The trace writes each of its lines to the AlverenLocal log.
                return LocalPhoneSync.run(source, bytes -> {
                    if (model[0] == null) model[0] = LocalModelAssets.open(context.getAssets());
                    return model[0].classify(bytes).selectionPredictions;
                }, archive, LocalPhoneConfig.selection(context), (kept, deleted, archived, total) -> { },
                        new LocalPhoneTrace(line -> Log.i("AlverenLocal", line)));
            } finally {
                // Try-with-resources has already closed the box connection by the time this
                // finally runs. These two are closed after it, still inside the config's try.
                if (model[0] != null) model[0].close();
                if (sd[0] != null) sd[0].close();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a round whose result is already posted stops at its running check.
        running = false;
        main.removeCallbacks(next);
        // Interrupts the worker. A round blocked in I/O may then fail, but its result is ignored
        // because running is now false.
        worker.shutdownNow();
        discovery.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; start intents are the only way to drive it.
        return null;
    }
}
