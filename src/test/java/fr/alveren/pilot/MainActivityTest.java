/*
 * Drives MainActivity through Robolectric as a user would. Each test launches it from the
 * package's launcher intent, taps labelled views with Screen and checks what the decor view shows.
 * The tab test checks that tapping a tab selects only that tab and brings in its content. The
 * appearance test checks that picking a mode writes it to the appearance preferences and repaints
 * the content root with the matching palette background.
 */
package fr.alveren.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class MainActivityTest {
    /**
     * Resolving the launcher intent first proves that the package's launcher entry is
     * MainActivity. setup() then runs create, start and resume, so the views exist before any tap.
     */
    private MainActivity start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.alveren.pilot");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static View window(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void tabsShowAndHighlightTheirScreen() {
        MainActivity activity = start();
        assertTrue(Screen.texts(window(activity)).contains("Accueil"));
        Screen.tap(window(activity), "Ma box");
        assertTrue(Screen.find(window(activity), "Ma box").isSelected());
        assertTrue(!Screen.find(window(activity), "Accueil").isSelected());
        Screen.tap(window(activity), "Réglages");
        assertTrue(Screen.find(window(activity), "Réglages").isSelected());
        assertTrue(Screen.texts(window(activity)).contains("Apparence"));
    }

    @Test
    public void appearanceChoiceIsStoredAndRepaints() {
        MainActivity activity = start();
        Screen.tap(window(activity), "Réglages");
        Screen.tap(window(activity), "Sombre");
        assertEquals("dark", activity.getSharedPreferences("appearance", 0).getString("mode", ""));
        // The root is looked up again after each tap so the check reads whichever view is current
        // after the repaint. Its background must be a plain ColorDrawable for the cast to succeed.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(new Appearance.Palette(true).bg, ((ColorDrawable) root.getBackground()).getColor());
        Screen.tap(window(activity), "Clair");
        root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(new Appearance.Palette(false).bg, ((ColorDrawable) root.getBackground()).getColor());
    }
}
