/*
 * Builds the app's Android views in code, with no layout XML, through stateless static factories.
 * Most of them size things in dp through dp(), use surface() for rounded backgrounds and text()
 * for labels, and wire clicks to a Runnable or IntConsumer that the caller passes in.
 * buttonSemantics() is applied to every clickable container so that accessibility services treat
 * it as a button. BoxDrawing is a custom View that paints a fixed illustration, scaled to fit its
 * bounds.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class PenpotUi {
    /**
     * Multiplies by the screen density and rounds to whole pixels; for example, 16 dp at density
     * 2.75 gives 44 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable surface(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static TextView text(Context context, String value, int sp, int color, boolean heavy) {
        TextView item = new TextView(context);
        item.setText(value);
        item.setTextSize(sp);
        item.setTextColor(color);
        item.setIncludeFontPadding(false);
        // The font is looked up by resource name at run time, so font resources named manrope_800
        // and manrope_400 must exist in the app package.
        int family = context.getResources().getIdentifier(heavy ? "manrope_800" : "manrope_400",
                "font", context.getPackageName());
        item.setTypeface(context.getResources().getFont(family));
        // Adds 2 dp between lines, and the 1.0 multiplier keeps the normal line height.
        item.setLineSpacing(dp(context, 2), 1.0f);
        return item;
    }

    static LinearLayout column(Context context) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        return item;
    }

    /**
     * Adds an empty view 1 px wide and dp tall, which acts only as vertical spacing inside a
     * vertical column.
     */
    static void gap(LinearLayout parent, int dp) {
        View space = new View(parent.getContext());
        parent.addView(space, new LinearLayout.LayoutParams(1,
                dp(parent.getContext(), dp)));
    }

    /**
     * Makes the view reachable by focus navigation and reports it to accessibility services with
     * the Button class name, while the view keeps its own type.
     */
    static void buttonSemantics(View item) {
        item.setFocusable(true);
        item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
    }

    static LinearLayout header(Context context, Appearance.Palette palette,
                               Runnable back) {
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(context, 20), 0, dp(context, 20), 0);
        top.setMinimumHeight(dp(context, 56));
        // A null back omits the button, so the logo starts right at the 20 dp left padding.
        if (back != null) {
            FrameLayout backButton = new FrameLayout(context);
            backButton.setContentDescription("Retour");
            buttonSemantics(backButton);
            backButton.addView(new AlverenViews.Icon(context, "back", palette.text),
                    new FrameLayout.LayoutParams(dp(context, 24), dp(context, 24),
                            Gravity.CENTER));
            backButton.setOnClickListener(v -> back.run());
            top.addView(backButton, new LinearLayout.LayoutParams(dp(context, 48),
                    dp(context, 48)));
        }
        TextView logo = text(context, "alveren.", 20, palette.text, true);
        // Zero width with weight 1 gives the logo all the leftover space, which pushes the wave
        // icon to the right edge.
        top.addView(logo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(new AlverenViews.Icon(context, "wave", palette.primary),
                new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));
        return top;
    }

    static LinearLayout action(Context context, Appearance.Palette palette,
                               String icon, String title, String subtitle,
                               Runnable action) {
        LinearLayout card = new LinearLayout(context);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setMinimumHeight(dp(context, 72));
        card.setPadding(dp(context, 20), dp(context, 14), dp(context, 16), dp(context, 14));
        // The ripple is translucent white on dark palettes and translucent black on light ones.
        // With a null mask, the ripple is clipped to the rounded surface drawable.
        card.setBackground(new RippleDrawable(ColorStateList.valueOf(
                palette.dark ? 0x24ffffff : 0x18000000), surface(context, palette.surface, 16), null));
        card.addView(new AlverenViews.Icon(context, icon, palette.primary),
                new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));
        LinearLayout copy = column(context);
        TextView name = text(context, title, 16, palette.text, true);
        copy.addView(name);
        // subtitle must not be null. An empty subtitle skips both the 6 dp gap and the second
        // line.
        if (!subtitle.isEmpty()) {
            gap(copy, 6);
            copy.addView(text(context, subtitle, 13, palette.muted, false));
        }
        // Zero width with weight 1 lets the text column fill the space between the icon and the
        // chevron, so a long title wraps instead of pushing the chevron off screen.
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        copyParams.setMargins(dp(context, 16), 0, dp(context, 12), 0);
        card.addView(copy, copyParams);
        card.addView(new AlverenViews.Icon(context, "chevron", palette.muted),
                new LinearLayout.LayoutParams(dp(context, 16), dp(context, 16)));
        card.setContentDescription(title + ". " + subtitle);
        buttonSemantics(card);
        card.setOnClickListener(v -> action.run());
        // The params are stored on the card itself, so a caller can add it with addView(card) and
        // still get full width and a 12 dp bottom gap.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 12);
        card.setLayoutParams(params);
        return card;
    }

    /**
     * active is an index into the four tabs, and any value outside 0 to 3 leaves no tab
     * highlighted. select gets the tapped index, even when that tab is already active.
     */
    static View navigation(Context context, Appearance.Palette palette, int active,
                           IntConsumer select) {
        LinearLayout bar = new LinearLayout(context);
        bar.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 10));
        bar.setBackgroundColor(palette.surface);
        String[] labels = {"Accueil", "Mes sons", "Ma box", "Réglages"};
        // Must match labels in length and order, because both arrays are read with the same index.
        String[] icons = {"home", "wave", "box", "settings"};
        for (int i = 0; i < labels.length; i++) {
            boolean selected = i == active;
            LinearLayout item = column(context);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(context, 2), dp(context, 6), dp(context, 2), dp(context, 6));
            item.setMinimumHeight(dp(context, 56));
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18000000),
                    surface(context, selected ? palette.tint : palette.surface, 16), null));
            item.addView(new AlverenViews.Icon(context, icons[i], selected
                            ? palette.primary : palette.muted),
                    new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));
            gap(item, 5);
            TextView label = text(context, labels[i], 12, selected
                    ? palette.primary : palette.muted, selected);
            label.setGravity(Gravity.CENTER);
            item.addView(label);
            item.setContentDescription(labels[i]);
            item.setSelected(selected);
            buttonSemantics(item);
            // The loop variable is copied because a lambda can only capture an effectively final
            // local.
            int target = i;
            item.setOnClickListener(v -> select.accept(target));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(context, 4), 0, dp(context, 4), 0);
            bar.addView(item, params);
        }
        return bar;
    }

    /**
     * The illustration is drawn in a fixed 72 by 100 unit space, then scaled uniformly and centred
     * inside the view.
     */
    static final class BoxDrawing extends View {
        /**
         * One Paint is reused for every shape, so its color is reset before each group of shapes.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final int color;
        final int accent;

        BoxDrawing(Context context, Appearance.Palette palette) {
            super(context);
            this.color = palette.hero;
            this.accent = AlverenViews.BRAND;
            // Screen readers skip this view.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // For a 144 by 300 view, the scale is min(2, 3) = 2, so the drawing covers 144 by 200
            // and is shifted down by 50 to centre it vertically.
            float scale = Math.min(getWidth() / 72.0f, getHeight() / 100.0f);
            // save and restore keep the translate and scale from affecting anything drawn after
            // this view.
            canvas.save();
            canvas.translate((getWidth() - 72 * scale) / 2.0f,
                    (getHeight() - 100 * scale) / 2.0f);
            canvas.scale(scale, scale);
            paint.setColor(color);
            canvas.drawRoundRect(0, 0, 72, 100, 18, 18, paint);
            paint.setColor(0xff245366);
            canvas.drawRoundRect(18, 16, 54, 64, 8, 8, paint);
            paint.setColor(accent);
            // The stroke width and round caps affect only the drawLine bars. Round rectangles keep
            // the default fill style.
            paint.setStrokeWidth(2);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Five bars sit at x = 28, 32, 36, 40 and 44, each centred on y = 40; the value 22
            // gives a bar from 29 to 51.
            int[] waves = {8, 16, 22, 12, 6};
            for (int i = 0; i < waves.length; i++) {
                float x = 28 + i * 4;
                canvas.drawLine(x, 40 - waves[i] / 2f, x, 40 + waves[i] / 2f, paint);
            }
            canvas.drawRoundRect(32, 82, 40, 86, 2, 2, paint);
            canvas.restore();
        }
    }
}
