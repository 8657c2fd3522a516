/*
 * Shows a dialog that follows one capture on the box. A worker thread polls the box status every
 * 250 ms for up to 15 s and posts the title, countdown, level history and progress to the main
 * thread through show. The dismiss listener sets closed, which stops the loop and turns pending
 * posts into no-ops. completed and observations can be read from other threads.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

final class CaptureProgress {
  final Dialog dialog;
  final TextView state;
  final TextView timer;
  final AudioWaveform wave;
  private final Handler ui=new Handler(Looper.getMainLooper());
  /**
   * Rolling history of the last 40 levels, oldest first, written only by the worker thread.
   */
  private final float[] levels=new float[40];
  private volatile boolean closed;
  volatile boolean completed;
  volatile int observations;

  CaptureProgress(Activity activity,int ink,int muted,int backgroundColor) {
    dialog=new Dialog(activity);
    dialog.setTitle("Enregistrement de l’exemple");
    LinearLayout layout=new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    int padding=(int)(20*activity.getResources().getDisplayMetrics().density);
    layout.setPadding(padding,padding,padding,padding);
    layout.setBackgroundColor(backgroundColor);
    state=new TextView(activity);
    state.setTextColor(ink);
    state.setTextSize(22);
    state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    state.setText("Connexion à la capture…");
    layout.addView(state);
    timer=new TextView(activity);
    timer.setTextColor(ink);
    timer.setTextSize(18);
    layout.addView(timer);
    wave=new AudioWaveform(activity,ink,muted);
    layout.addView(wave,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,5*padding));
    TextView note=new TextView(activity);
    note.setTextColor(muted);
    note.setText("Niveau sonore réel de la box · fin automatique de l’extrait. La surveillance reste active.");
    layout.addView(note);
    Button close=new Button(activity);
    close.setText("Fermer");
    close.setOnClickListener(view->dialog.dismiss());
    layout.addView(close);
    ScrollView scroll=new ScrollView(activity);
    scroll.addView(layout);
    dialog.setContentView(scroll);
    dialog.setOnDismissListener(closed->this.closed=true);
  }

  void start(LocalSdClient box,final JSONObject initial) {
    dialog.show();
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    new Thread(()->{
      try {
        JSONObject status=initial;
        // Boot id and completed count at start: a different boot id later aborts with
        // box_restarted, and a higher completed count means this clip finished.
        String boot=initial.getString("boot_id");
        int completedAtStart=initial.getJSONObject("capture").getInt("completed");
        long deadline=SystemClock.elapsedRealtime()+15_000L;
        while(!closed&&SystemClock.elapsedRealtime()<deadline) {
          if(!boot.equals(status.getString("boot_id")))
            throw new IOException("box_restarted");
          JSONObject capture=status.getJSONObject("capture");
          int samples=capture.getInt("clip_samples");
          boolean completed=capture.getInt("completed")>completedAtStart;
          // The level is 1 at peak 32768, about 0.43 at 328 (-40 dB), and 0 at peak 10 or below or
          // when no peak is given.
          int peak=capture.optInt("peak");
          // Peak amplitude mapped to a 0..1 level over a 70 dB range
          float level=peak<=0?0:(float)Math.max(0,Math.min(1,
            (20*Math.log10(peak/32768d)+70)/70));
          System.arraycopy(levels,1,levels,0,levels.length-1);
          levels[levels.length-1]=level;
          // The UI thread gets a copy because the worker keeps shifting levels.
          float[] snapshot=levels.clone();
          observations++;
          if(completed) {
            this.completed=true;
            show("Capture terminée","Fin automatique confirmée par la box. Analyse et conservation à vérifier dans Mes confirmations.",snapshot,1);
            return;
          }
          // Checked after the completion test, so a finished clip is reported even if recording
          // has just stopped.
          if(!status.optBoolean("recording")) throw new IOException("monitoring_stopped");
          // A clip is 160000 samples at 16000 per second: 80000 samples gives "Fin dans 5,0 s" and
          // progress 0.5.
          double remaining=Math.max(0,(160000-samples)/16000d);
          show(samples>0?"● Enregistrement en cours":"Démarrage de la capture…",
            samples>0?String.format(Locale.FRANCE,"Fin dans %.1f s",remaining)
              :"En attente du signal de la box",snapshot,samples/160000f);
          Thread.sleep(250);
          // Any failure from box.status lands in the catch and shows the interrupted message.
          if(!closed) status=box.status();
        }
        // Reached when 15 s pass without completion.
        if(!closed) show("État de capture non confirmé",
          "Consultez Mes confirmations pour vérifier l’extrait.",null,0);
      } catch(Exception ignored) {
        if(!closed) show("Suivi interrompu",
          "Connexion à la box perdue. La fin de capture n’est pas confirmée ici.",null,0);
      }
    },"alveren-capture-view").start();
  }

  private void show(String title,String status,float[] waveform,float progress) {
    ui.post(()->{
      if(closed) return;
      // The title is set only when it changes, so the polite live region announces state changes
      // rather than every tick.
      if(!title.contentEquals(state.getText())) state.setText(title);
      timer.setText(status);
      wave.samples(waveform);
      wave.position(progress);
      // Keep-screen-on is cleared once capture completes and on the failure paths, which pass a
      // null waveform.
      if(completed||waveform==null)
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
  }
}
