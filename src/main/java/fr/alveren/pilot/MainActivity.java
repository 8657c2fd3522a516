/*
 * The app's one main window: the header, a scrolling content area and the four tabs. It keeps one
 * screen number; ScreenRoutes gives the highlighted tab and the back target of each screen. Every
 * screen is built in code with PenpotUi and rebuilt whenever it changes.
 */
package fr.alveren.pilot;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class MainActivity extends Activity {
    /**
     * The screen number of each tab, in PenpotUi's order; Réglages is screen 4.
     */
    private static final int[] TABS = {0, 1, 2, 4};
    private Appearance.Palette palette;
    private LinearLayout content;
    private int screen;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        applyAppearance();
        show(state == null ? 0 : state.getInt("screen"));
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("screen", screen);
    }

    private void applyAppearance() {
        int mask = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        palette = new Appearance.Palette(Appearance.isDark(appearance(),
                mask == Configuration.UI_MODE_NIGHT_YES));
        AlverenViews.appearance(palette);
        getWindow().setStatusBarColor(palette.bg);
        getWindow().setNavigationBarColor(palette.bg);
    }

    private String appearance() {
        return getSharedPreferences("appearance", MODE_PRIVATE).getString("mode", Appearance.SYSTEM);
    }

    private boolean tab(int number) {
        for (int item : TABS) if (item == number) return true;
        return false;
    }

    /**
     * Rebuilds the whole window for the given screen; a tab's own screen has no back button.
     */
    void show(int number) {
        screen = number;
        LinearLayout root = PenpotUi.column(this);
        root.setBackgroundColor(palette.bg);
        root.addView(PenpotUi.header(this, palette, tab(screen) ? null
                : () -> show(ScreenRoutes.parent(screen))));
        ScrollView scroll = new ScrollView(this);
        content = PenpotUi.column(this);
        int pad = PenpotUi.dp(this, 16);
        content.setPadding(pad, pad / 2, pad, pad);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        int navigation = ScreenRoutes.navigation(screen);
        root.addView(PenpotUi.navigation(this, palette, navigation == 4 ? 3 : navigation,
                index -> show(TABS[index])));
        setContentView(root);
        switch (screen) {
            case 0: home(); break;
            case 1: sounds(); break;
            case 2: box(); break;
            default: settings();
        }
    }

    @Override
    public void onBackPressed() {
        if (tab(screen)) super.onBackPressed();
        else show(ScreenRoutes.parent(screen));
    }

    private void title(String value) {
        content.addView(PenpotUi.text(this, value, 24, palette.text, true));
        PenpotUi.gap(content, 16);
    }

    private void line(String value) {
        content.addView(PenpotUi.text(this, value, 14, palette.muted, false));
        PenpotUi.gap(content, 12);
    }

    private void home() {
        View brand = new AlverenViews.BrandMark(this);
        content.addView(brand, new LinearLayout.LayoutParams(PenpotUi.dp(this, 68),
                PenpotUi.dp(this, 50)));
        PenpotUi.gap(content, 16);
        title("Accueil");
    }

    private void sounds() {
        title("Mes sons");
    }

    private void box() {
        title("Ma box");
    }

    private void settings() {
        title("Réglages");
        line("Apparence");
        String current = Appearance.normalize(appearance());
        String[] icons = {"settings", "sun", "moon"};
        String[] modes = {Appearance.SYSTEM, Appearance.LIGHT, Appearance.DARK};
        for (int i = 0; i < modes.length; i++) {
            String mode = modes[i];
            content.addView(PenpotUi.action(this, palette, icons[i], Appearance.label(mode),
                    mode.equals(current) ? "Choisi" : "", () -> {
                        getSharedPreferences("appearance", MODE_PRIVATE).edit()
                                .putString("mode", mode).apply();
                        applyAppearance();
                        show(screen);
                    }));
        }
    }
}
