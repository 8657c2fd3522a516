/*
 * Runs the export menu for selected sound extracts. It can save a ZIP through the Android document
 * picker, optionally share that ZIP, or create and revoke time-limited listening links through
 * HistoryShares. Choices made in show lead to save, confirm or manage. Long work goes through run
 * on one background thread at a time, and that thread hands back a Runnable that the UI thread
 * runs to show the outcome. The fields worker, dialog and pending are shared by all these paths,
 * so the host must forward its activity results to onActivityResult.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryExport {
    /**
     * Adds nothing to HistoryBundle.Reader; it is the type callers pass to show, and each
     * Selection keeps it for HistoryBundle.write.
     */
    interface Reader extends HistoryBundle.Reader {
    }

    /**
     * Request code for the document picker; onActivityResult only claims results that carry this
     * value.
     */
    private static final int DOCUMENT = 8271;

    private final Activity host;
    /**
     * The single dialog on screen. present and the completion path dismiss it before replacing it.
     */
    private AlertDialog dialog;
    /**
     * Selection waiting for the picker result. save sets it, onActivityResult consumes it once,
     * and show refuses to open while it is set.
     */
    private Selection pending;
    private boolean shareAfterSave;
    /**
     * Current background thread, with null meaning idle. It is volatile because progress reads it
     * on the worker while cancel and the completion callback change it on the UI thread.
     */
    private volatile Thread worker;

    HistoryExport(Activity host) {
        this.host = host;
    }

    /**
     * Fetches one event's audio through HistoryShares, using the event's device_id (an empty
     * string when absent) and the entry that HistoryBundle builds from the event.
     */
    static byte[] remoteAudio(String bearer, JSONObject event) throws Exception {
        return new HistoryShares(event.optString("device_id"), bearer).audio(HistoryBundle.entry(event));
    }

    private boolean alive() {
        return !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Keeps at most one dialog visible by dismissing the previous one first; when the host is
     * finishing or destroyed it does nothing and leaves the old reference untouched.
     */
    private void present(AlertDialog.Builder builder) {
        if (!alive()) return;
        if (dialog != null) dialog.dismiss();
        dialog = builder.show();
    }

    private void message(String title, String body) {
        present(new AlertDialog.Builder(host)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton("Fermer", null));
    }

    /**
     * Clears worker before interrupting it, so the thread's later UI callback sees a mismatch and
     * publishes nothing; also drops any selection waiting for the picker.
     */
    void cancel() {
        pending = null;
        Thread task = worker;
        worker = null;
        if (task != null) task.interrupt();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Shows a non-cancelable progress dialog whose only exit, Annuler, calls cancel, then starts
     * operation on a new thread. A call made while another thread is running is ignored.
     */
    private void run(String title, Operation operation) {
        if (worker != null || !alive()) return;
        present(new AlertDialog.Builder(host)
                .setTitle(title)
                .setMessage("En cours…")
                .setCancelable(false)
                .setNegativeButton("Annuler", (sheet, button) -> cancel()));
        // The thread object only exists after construction, so the array lets the lambda reach it;
        // the UI callback compares it with worker to detect a cancel or a newer task.
        final Thread[] reference = new Thread[1];
        Thread task = new Thread(() -> {
            Runnable result;
            try {
                result = operation.run();
            } catch (Exception exc) {
                String diagnostic = diagnostic(exc);
                result = () -> message("Opération interrompue", diagnostic);
            }
            final Runnable publish = result;
            host.runOnUiThread(() -> {
                // After cancel, worker is null or another thread, so this stale result is dropped
                // without any message.
                if (worker != reference[0]) return;
                worker = null;
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (alive()) publish.run();
            });
        }, "Alveren-history");
        reference[0] = task;
        worker = task;
        task.start();
    }

    /**
     * Called from the worker. It throws InterruptedIOException when this thread is no longer the
     * current worker or has been interrupted, which is how cancel stops long operations at their
     * next progress point. Otherwise it posts the text, checked again against worker on the UI
     * thread.
     */
    private void progress(String text) throws InterruptedIOException {
        Thread task = Thread.currentThread();
        if (worker != task || task.isInterrupted()) throw new InterruptedIOException();
        host.runOnUiThread(() -> {
            if (worker == task && dialog != null && alive()) dialog.setMessage(text);
        });
    }

    /**
     * Ignored while a task runs or a picker result is pending. The events are copied into a
     * Selection before the menu opens, so a malformed event is reported here with a refresh hint.
     */
    void show(String selection, JSONArray events, String bearer, Reader reader) {
        if (worker != null || pending != null) return;
        if (events == null || events.length() == 0) {
            message("Aucun son", "Sélectionnez au moins un extrait.");
            return;
        }
        final Selection chosen;
        try {
            chosen = new Selection(selection, events, reader);
        } catch (Exception exc) {
            message("Sélection indisponible", "Actualisez l’historique et réessayez.");
            return;
        }
        // With three events the title is the selection text followed by " · 3 extraits"; with one
        // event it ends in " · 1 extrait".
        int count = events.length();
        String[] actions = {
                "Enregistrer un ZIP avec les sons",
                "Envoyer le ZIP par mail ou le partager",
                "Créer un lien d’écoute · 24 h maximum",
                "Gérer mes liens"
        };
        present(new AlertDialog.Builder(host)
                .setTitle(selection + " · " + count + (count == 1 ? " extrait" : " extraits"))
                .setItems(actions, (sheet, which) -> {
                    // Items 0 and 1 both save a ZIP, and item 1 also opens the share sheet
                    // afterwards. Item 2 asks before creating a link, and item 3 lists the links
                    // for the selection's device.
                    if (which < 2) save(chosen, which == 1);
                    else if (which == 2) confirm(chosen, bearer);
                    else manage(bearer, chosen.device());
                })
                .setNegativeButton("Fermer", null));
    }

    private void save(Selection selection, boolean share) {
        // The suggested file name uses local time down to the second, in the uuuuMMdd-HHmmss
        // pattern between "Alveren-" and ".zip".
        String name = "Alveren-" + LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss", Locale.ROOT)) + ".zip";
        Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, name);
        // Both fields must be set before launching, because the result only arrives later in
        // onActivityResult. If no picker app can handle the intent, pending is cleared again.
        pending = selection;
        shareAfterSave = share;
        try {
            host.startActivityForResult(picker, DOCUMENT);
        } catch (RuntimeException exc) {
            pending = null;
            message("Enregistrement indisponible", "Ouvrez un gestionnaire de fichiers compatible Android.");
        }
    }

    /**
     * Returns true for every result with the DOCUMENT request code, including cancelled ones.
     * pending is cleared before any check, so a repeated result cannot reuse the selection.
     */
    boolean onActivityResult(int request, int result, Intent data) {
        if (request != DOCUMENT) return false;
        Selection selection = pending;
        pending = null;
        Uri target = data == null ? null : data.getData();
        if (selection == null || result != Activity.RESULT_OK || target == null) return true;
        // Only content URIs are accepted, the kind that ContentResolver streams and
        // DocumentsContract.deleteDocument work with.
        if (!ContentResolver.SCHEME_CONTENT.equals(target.getScheme())) {
            message("Destination refusée", "Choisissez un dossier dans le sélecteur Android.");
            return true;
        }
        // The flag is captured now because a later save could overwrite the field before the
        // worker finishes.
        final boolean share = shareAfterSave;
        run("Création du ZIP", () -> {
            write(target, selection);
            return () -> {
                if (share) {
                    shareZip(target);
                    return;
                }
                present(new AlertDialog.Builder(host)
                        .setTitle("ZIP enregistré et vérifié")
                        .setMessage("Décompressez le ZIP puis ouvrez rapport.html pour écouter les sons. "
                                + "Le tableau historique.csv reprend les dates et les heures.")
                        .setNegativeButton("Fermer", null)
                        .setPositiveButton("Partager", (sheet, button) -> shareZip(target)));
            };
        });
        return true;
    }

    /**
     * Writes the bundle through a SHA-256 DigestOutputStream, so expected hashes exactly the bytes
     * sent, then reads the document back and compares the hashes. Mode "wt" truncates any content
     * already stored at the target.
     */
    private void write(Uri target, Selection selection) throws Exception {
        ContentResolver resolver = host.getContentResolver();
        MessageDigest expected = MessageDigest.getInstance("SHA-256");
        try {
            progress("Lecture et vérification des sons…");
            OutputStream raw = resolver.openOutputStream(target, "wt");
            if (raw == null) throw new IOException("export_target");
            try (OutputStream output = new DigestOutputStream(raw, expected)) {
                // The callback receives the number of extracts done. With 5 events, after the
                // second it shows "2 / 5 extraits vérifiés", and each call is also a cancellation
                // point.
                HistoryBundle.write(output, selection.period, selection.events, selection.reader,
                        done -> progress(done + " / " + selection.events.length() + " extraits vérifiés"));
            }
        } catch (Throwable exc) {
            // Any failure, including a cancel during writing, deletes the partly written document
            // on a best-effort basis, then rethrows the original error.
            try {
                DocumentsContract.deleteDocument(resolver, target);
            } catch (Exception ignored) {
            }
            throw exc;
        }
        // Read the saved document back and compare its digest with what was written.
        progress("Vérification du document enregistré…");
        MessageDigest actual = MessageDigest.getInstance("SHA-256");
        try (InputStream stored = resolver.openInputStream(target)) {
            if (stored == null) throw new IOException("export_verify");
            byte[] buffer = new byte[32 * 1024];
            try {
                while (true) {
                    int read = stored.read(buffer);
                    if (read == -1) break;
                    // Checked between chunks so that cancel also stops the read-back pass.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    actual.update(buffer, 0, read);
                }
            } finally {
                // The buffer held file contents, so it is zeroed whether the loop ends normally or
                // throws.
                Arrays.fill(buffer, (byte) 0);
            }
        } catch (IOException exc) {
            // Read errors are wrapped as export_verify, which diagnostic turns into the warning
            // not to share the ZIP.
            throw new IOException("export_verify", exc);
        }
        if (!MessageDigest.isEqual(expected.digest(), actual.digest())) throw new IOException("export_verify");
    }

    private void shareZip(Uri archive) {
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, archive)
                .putExtra(Intent.EXTRA_SUBJECT, "Historique Alveren")
                .putExtra(Intent.EXTRA_TEXT,
                        "Décompressez le ZIP et ouvrez rapport.html pour écouter les extraits.");
        // The URI is also set as ClipData so that the read-permission flag applies to it for
        // whichever app is chosen.
        share.setClipData(ClipData.newRawUri("Historique Alveren", archive));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser(share);
    }

    /**
     * Both ZIP and link sharing go through here; a missing chooser target becomes a message
     * instead of a crash.
     */
    private void chooser(Intent share) {
        try {
            host.startActivity(Intent.createChooser(share, "Choisir une application ou une messagerie"));
        } catch (RuntimeException exc) {
            message("Partage indisponible", "Vérifiez que votre application de messagerie accepte ce partage.");
        }
    }

    /**
     * Takes epoch seconds and formats them in the device's time zone with a French day/month/year
     * pattern followed by the hour and minute.
     */
    private static String date(long epoch) {
        return Instant.ofEpochSecond(epoch)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/uuuu à HH:mm", Locale.FRANCE));
    }

    private void confirm(Selection selection, String bearer) {
        // HistoryShares.manifests is called only for its checks, and its result is unused. Any
        // exception from these calls appears through diagnostic before the user is asked to
        // confirm.
        try {
            HistoryShares shares = new HistoryShares(selection.device(), bearer);
            HistoryShares.manifests(selection.device(), selection.events);
            present(new AlertDialog.Builder(host)
                    .setTitle("Créer un lien d’écoute ?")
                    .setMessage("Toute personne avec le lien pourra écouter les extraits de cette box "
                            + "pendant 24 h au maximum. La box doit rester connectée. Vous pouvez révoquer "
                            + "le lien à tout moment. Aucun message ne sera envoyé automatiquement.")
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Créer le lien", (sheet, button) -> run("Création du lien", () -> {
                        // Runs on the worker. Each page that create reports goes through progress,
                        // so cancel can stop it between pages. checkedUrl validates the response
                        // against the event count before its fields are read.
                        JSONObject created = shares.create(selection.events,
                                page -> progress("Vérification de la carte SD · page " + page));
                        String url = HistoryShares.checkedUrl(created, selection.events.length());
                        String expires = date(created.getLong("expires_at"));
                        String id = created.getString("share_id");
                        // The final dialog can share the URL as plain text, close, or revoke this
                        // share_id right away.
                        return () -> present(new AlertDialog.Builder(host)
                                .setTitle("Lien prêt")
                                .setMessage("Écoute jusqu’au " + expires + " au plus tard. Après fermeture, "
                                        + "vous pourrez encore révoquer ce lien dans « Gérer mes liens ».")
                                .setPositiveButton("Partager", (active, pressed) -> chooser(new Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_SUBJECT, "Extraits Alveren")
                                        .putExtra(Intent.EXTRA_TEXT, "Écouter les extraits Alveren jusqu’au "
                                                + expires + " au plus tard\n" + url)))
                                .setNegativeButton("Fermer", null)
                                .setNeutralButton("Révoquer", (active, deleted) -> revoke(shares, id)));
                    })));
        } catch (Exception exc) {
            message("Lien indisponible", diagnostic(exc));
        }
    }

    void manage(String bearer) {
        manage(bearer, "");
    }

    void manage(String bearer, String preferredDevice) {
        // With an empty preferred device, the worker falls back to the device stored in
        // LocalPhoneConfig; try-with-resources closes the loaded config.
        run("Mes liens d’écoute", () -> {
            String device = preferredDevice;
            if (device.isEmpty()) {
                try (LocalPhoneConfig config = LocalPhoneConfig.load(host)) {
                    if (config != null) device = config.device;
                }
            }
            HistoryShares shares = new HistoryShares(device, bearer);
            JSONArray active = shares.list();
            String[] labels = new String[active.length()];
            String[] ids = new String[active.length()];
            for (int i = 0; i < labels.length; i++) {
                JSONObject item = active.getJSONObject(i);
                ids[i] = item.getString("share_id");
                int count = item.getInt("count");
                // An item with count 2 gives "2 extraits · créé le", then the creation time, the
                // expiry time on a new line, and the first eight characters of share_id.
                labels[i] = count + (count == 1 ? " extrait" : " extraits")
                        + " · créé le " + date(item.getLong("created_at"))
                        + "\nExpire le " + date(item.getLong("expires_at"))
                        + " · " + ids[i].substring(0, 8);
            }
            // The arrays are filled on the worker and only read here on the UI thread. The index
            // of the picked item is the same in labels and ids.
            return () -> {
                if (labels.length == 0) {
                    message("Mes liens d’écoute", "Aucun lien actif pour cette box.");
                    return;
                }
                present(new AlertDialog.Builder(host)
                        .setTitle("Choisir un lien à révoquer")
                        .setItems(labels, (picker, selected) -> revoke(shares, ids[selected]))
                        .setNegativeButton("Fermer", null));
            };
        });
    }

    /**
     * Asks for confirmation first, then revokes on the worker and confirms with a toast. The id is
     * shown only by its first eight characters.
     */
    private void revoke(HistoryShares shares, String id) {
        present(new AlertDialog.Builder(host)
                .setTitle("Révoquer ce lien ?")
                .setMessage("Le lien " + id.substring(0, 8) + " ne permettra plus de lancer de nouvelles écoutes. "
                        + "Les copies déjà enregistrées resteront accessibles.")
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Révoquer", (sheet, button) -> run("Révocation", () -> {
                    shares.revoke(id);
                    return () -> Toast.makeText(host, "Lien révoqué", Toast.LENGTH_LONG).show();
                })));
    }

    /**
     * Turns a failure into a user message. An HTTP status from ApiClient.Failure is checked first,
     * then the exception message is compared with known codes. String.valueOf turns a null message
     * into the text "null", which matches none of them.
     */
    private static String diagnostic(Exception exc) {
        int status = exc instanceof ApiClient.Failure ? ((ApiClient.Failure) exc).status : 0;
        String code = String.valueOf(exc.getMessage());
        if (status == 401 || code.equals("login_required")) return "Reconnectez-vous puis réessayez.";
        if (status == 403) return "Vérifiez que cette box est bien associée à votre compte.";
        if (status == 404) return "Ce lien, cette box ou cet extrait n’est plus disponible.";
        if (status == 409 || code.equals("not_on_sd")) {
            return "La carte SD ne confirme pas tous ces extraits. Actualisez la liste ou exportez le ZIP.";
        }
        // status is nonzero only for ApiClient.Failure, so the cast always holds when status is
        // 429.
        if (status == 429 && "share_limit".equals(((ApiClient.Failure) exc).code)) {
            return "La limite de liens est atteinte. Révoquez un ancien lien ou attendez son expiration.";
        }
        if (status == 429) return "Trop de demandes. Patientez une minute avant de réessayer.";
        if (code.equals("device_missing") || code.equals("mixed_devices")) {
            return "Sélectionnez des sons d’une seule box associée.";
        }
        // share_limit carried as a message, not as a 429 response code, means the link selection
        // was the wrong size.
        if (code.equals("share_limit")) {
            return "Choisissez 1 à 20 extraits pour le lien. Pour une sélection plus longue, utilisez le ZIP.";
        }
        if (code.equals("manual_manifest") || code.equals("duplicate_event")) {
            return "Sélectionnez des extraits distincts de 10 secondes conservés sur la carte SD.";
        }
        if (code.equals("sd_integrity") || code.equals("digest_missing")) {
            return "Un extrait n’a pas pu être vérifié. Actualisez l’historique ou retirez-le de la sélection.";
        }
        if (code.equals("export_verify")) {
            return "Le ZIP n’a pas pu être vérifié après écriture. Ne le partagez pas. Réessayez dans un dossier local.";
        }
        if (code.equals("box_offline") || code.equals("sd_unavailable")) {
            return "Box ou carte SD indisponible. Vérifiez la connexion de la box.";
        }
        // Anything unrecognised, including a worker interrupted by cancel, falls back to this
        // general hint.
        return "Vérifiez votre connexion, la carte SD et l’espace disponible. Pour un lien, "
                + "consultez « Gérer mes liens » avant de réessayer.";
    }

    /**
     * Work done off the UI thread. The returned Runnable runs later on the UI thread, and only if
     * the task is still current.
     */
    private interface Operation {
        Runnable run() throws Exception;
    }

    /**
     * Copy of the chosen events kept apart from the source array. It keeps only the listed fields
     * plus a category label from HistoryIndex, so later changes to the history list do not reach
     * the export.
     */
    private static final class Selection {
        final String period;
        final JSONArray events = new JSONArray();
        final Reader reader;

        Selection(String period, JSONArray source, Reader reader) throws Exception {
            this.period = period;
            this.reader = reader;
            String[] fields = {
                    "event_id", "device_id", "started_at", "duration_seconds", "room",
                    "audio_sha256", "audio_location", "local_audio"
            };
            for (int i = 0; i < source.length(); i++) {
                JSONObject event = source.getJSONObject(i);
                JSONObject copy = new JSONObject();
                for (String field : fields) {
                    // Absent fields and JSON null fields are left out of the copy rather than
                    // stored as null.
                    if (!event.isNull(field)) copy.put(field, event.opt(field));
                }
                copy.put("category", HistoryIndex.kind(event).label);
                events.put(copy);
            }
        }

        /**
         * Device of the first copied event, or an empty string when that event has no device_id.
         */
        String device() {
            return events.optJSONObject(0).optString("device_id", "");
        }
    }
}
