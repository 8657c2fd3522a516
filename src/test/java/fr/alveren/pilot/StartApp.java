/*
 * The start command's host: runs the manifest's launcher activity under Robolectric, plays the
 * steps listed one a line in target/steps.txt, prints the texts on the screen after each step and
 * writes the last screen to target/screen.png. A step is a label to tap, "type:TEXT" or
 * "type:HINT=TEXT", "back" or "wait:SECONDS"; the phone's clock follows real time while it waits
 * and while each step settles. In a typed text, {outbox} stands for the last code the cloud
 * stand-in sent by e-mail, as the user reads it from their mail. The host's own steps:
 * "push:EVENT_ID" (the cloud sends a sound alert and FCM delivers it), "notification" (the
 * user taps the last notification posted), "swipe:LABEL" (the user swipes left the row that shows
 * LABEL), "pick:NAME" (the user answers the document picker with a file to create, or a folder,
 * in target/stand-ins/documents) and "boot" (the phone starts and tells the app's receivers).
 * Services the app starts are run as Android runs them.
 */
package fr.alveren.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import fr.alveren.standin.FolderDocuments;
import fr.alveren.standin.PackageHost;
import fr.alveren.standin.PushHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.alveren.pilot");
        FolderDocuments.install();
        PackageHost.sign(RuntimeEnvironment.getApplication());
        // The user lets the app post its alerts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        open(launcher);
        print("start");
        List<String> steps = Files.exists(Paths.get("target/steps.txt"))
                ? Files.readAllLines(Paths.get("target/steps.txt"), StandardCharsets.UTF_8) : List.of();
        for (String step : steps) {
            if (step.isBlank()) continue;
            play(step.trim());
            print(step);
        }
        View root = window();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        shown.push(Robolectric.buildActivity(type, intent).setup());
        Screen.idle();
    }

    private Activity top() {
        return shown.peek().get();
    }

    /** The showing dialog, else the top activity's window. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    private void play(String step) throws Exception {
        if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            else top().onBackPressed();
        } else if (step.startsWith("wait:")) {
            pass((long) (Double.parseDouble(step.substring(5)) * 1000));
        } else if (step.startsWith("push:")) {
            StandIns.post("/stand-in/push", new JSONObject().put("event_id", step.substring(5)));
            PushHost.deliver(Robolectric.buildService(CloudMessagingService.class).create().get());
        } else if (step.startsWith("swipe:")) {
            Screen.swipe(window(), step.substring(6));
        } else if (step.startsWith("pick:")) {
            FolderDocuments.pick(top(), step.substring(5));
        } else if (step.equals("boot")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if (step.equals("notification")) {
            List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication()
                    .getSystemService(NotificationManager.class)).getAllNotifications();
            open(shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent());
        } else if (step.startsWith("type:")) {
            String value = step.substring(5);
            if (value.contains("{outbox}")) value = value.replace("{outbox}", StandIns.lastCode());
            int split = value.indexOf('=');
            Screen.type(window(), split < 0 ? "" : value.substring(0, split), value.substring(split + 1));
        } else {
            Screen.tap(window(), step);
        }
        pass(300);
        follow();
    }

    /** Lets millis of real time pass, the phone's clock following it, as on a phone. */
    private static void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long last = System.currentTimeMillis(), now; ; last = now) {
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            if (now >= end) return;
            Thread.sleep(20);
        }
    }

    /** Runs the services the app started, opens what the top activity started and drops the activities that finished. */
    private void follow() throws Exception {
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends android.app.Service> type = Class.forName(service.getComponent().getClassName())
                    .asSubclass(android.app.Service.class);
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
        Intent next = shadowOf(top()).getNextStartedActivity();
        while (shown.size() > 1 && top().isFinishing()) shown.pop().pause().stop().destroy();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals("fr.alveren.pilot")) {
            open(next);
        } else if (next != null) {
            System.out.println("(the host is asked for " + next + ")");
        }
    }

    private void print(String step) {
        System.out.println("== " + step + " · " + top().getClass().getSimpleName());
        for (String text : Screen.texts(window())) System.out.println("  " + text);
        for (Notification posted : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  (notification) " + posted.extras.getString(Notification.EXTRA_TITLE)
                    + " · " + posted.extras.getString(Notification.EXTRA_TEXT));
        }
    }
}
