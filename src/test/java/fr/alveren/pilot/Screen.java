/*
 * Test and launcher helper: reads the texts a window shows and taps, swipes or types into its
 * views the way a user picks them, by their text or description.
 */
package fr.alveren.pilot;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Screen {
    private Screen() {}

    /** Every shown text and description under root, in drawing order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof EditText) {
            out.add("[" + ((EditText) view).getHint() + ": ]");
        } else if (view.getContentDescription() != null && view.isClickable()
                && !hasText(view)) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private static boolean hasText(View view) {
        if (view instanceof TextView) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i))) return true;
        return false;
    }

    /**
     * The first shown view whose text or description is label, a clickable one first, else the
     * first that holds it.
     */
    static View find(View root, String label) {
        for (int pass = 0; pass < 4; pass++) {
            View found = search(root, label, pass < 2, pass % 2 == 0);
            if (found != null) return found;
        }
        return null;
    }

    private static View search(View view, String label, boolean exact, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        for (CharSequence value : new CharSequence[]{text, view.getContentDescription()}) {
            if (value != null && (!clickable || view.isClickable()) && (exact
                    ? value.toString().equals(label) : value.toString().contains(label))) return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = search(group.getChildAt(i), label, exact, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view labelled label, or the nearest clickable view that holds it. */
    static void tap(View root, String label) {
        View view = find(root, label);
        if (view == null) throw new AssertionError("nothing shows " + label + " in " + texts(root));
        while (!view.isClickable() && view.getParent() instanceof View
                && !(view.getParent() instanceof android.widget.AdapterView)) view = (View) view.getParent();
        if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
    }

    /**
     * Swipes left the swipeable row that shows label, as a finger does: down, moves past the slop
     * and the commit distance, up, through the window's dispatch.
     */
    static void swipe(View root, String label) {
        View row = find(root, label);
        while (row != null && !(row instanceof SwipeSoundRow))
            row = row.getParent() instanceof View ? (View) row.getParent() : null;
        if (row == null) throw new AssertionError("no swipeable row shows " + label + " in " + texts(root));
        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        float y = at[1] + row.getHeight() / 2f, from = at[0] + row.getWidth() * .9f, step = row.getWidth() * .1f;
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 8; i++) touch(root, down, MotionEvent.ACTION_MOVE, from - step * i, y);
        touch(root, down, MotionEvent.ACTION_UP, from - step * 8, y);
        idle();
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Types value into the field whose hint is hint, or into the first field when hint is empty. */
    static void type(View root, String hint, String value) {
        EditText field = field(root, hint);
        if (field == null) throw new AssertionError("no field " + hint + " in " + texts(root));
        field.setText(value);
        idle();
    }

    private static EditText field(View view, String hint) {
        if (view instanceof EditText && (hint.isEmpty()
                || hint.equals(String.valueOf(((EditText) view).getHint())))) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = field(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work post its results for up to millis, until done holds. */
    static void await(long millis, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.currentTimeMillis() < end);
        idle();
    }
}
