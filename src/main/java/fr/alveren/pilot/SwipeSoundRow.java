/*
 * Wraps a content view in a frame that slides left to expose a delete button behind it.
 * onInterceptTouchEvent sees each gesture first: it records the start, picks a direction and can
 * take over the stream. onTouchEvent then moves the content and, on release, either commits,
 * settles open at the button width or springs back. gesture hears true when tracking starts and
 * false when it ends, and tracking() keeps it from hearing the same value twice. commit runs the
 * action at most once, whether it comes from the swipe, the button or accessibility.
 */
package fr.alveren.pilot;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class SwipeSoundRow extends FrameLayout {
    private static final int TRASH = View.generateViewId();

    private final View content;
    private final LinearLayout remove;
    /**
     * The frame's background is clipped to 20 dp rounded corners. Its color switches to the delete
     * fill only while content is shifted left, so the exposed button sits on it.
     */
    private final GradientDrawable revealBackground = new GradientDrawable();
    private final Runnable action;
    private final Consumer<Boolean> gesture;
    private final float density;
    private final int slop;
    /**
     * Last value reported to gesture; used to skip repeated callbacks.
     */
    private boolean tracking;
    /**
     * Gesture start in this view's coordinates, plus the content translation at that moment, so a
     * row left open can be dragged further or closed.
     */
    private float x, y, origin;
    private boolean dragging, cancelled, vertical;
    /**
     * Only ever set to true, so each row delivers its action at most once.
     */
    private boolean committed;

    SwipeSoundRow(Context context, View content, String label, Runnable action, Consumer<Boolean> gesture) {
        super(context);
        this.content = content;
        this.action = action;
        this.gesture = gesture;
        density = getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClipChildren(true);
        revealBackground.setColor(Color.TRANSPARENT);
        revealBackground.setCornerRadius(20 * density);
        setBackground(revealBackground);
        setClipToOutline(true);

        remove = new LinearLayout(context);
        remove.setVisibility(INVISIBLE);
        remove.setOrientation(LinearLayout.VERTICAL);
        remove.setGravity(Gravity.CENTER);
        remove.setContentDescription("Supprimer · " + label);
        remove.setFocusable(true);
        remove.setOnClickListener(view -> commit());
        remove.addView(new AlverenViews.Icon(context, "trash", 0xffffffff),
                new LinearLayout.LayoutParams(dp(26), dp(26)));
        TextView text = new TextView(context);
        text.setText("Supprimer");
        text.setTextSize(13);
        text.setTextColor(0xffffffff);
        text.setGravity(Gravity.CENTER);
        remove.addView(text);
        // The button is added first, so content added after it draws on top and hides it until
        // moved. Content matches the width and wraps its height, and the button fills that height.
        addView(remove, new FrameLayout.LayoutParams(dp(104), -1, Gravity.RIGHT));
        addView(content, new FrameLayout.LayoutParams(-1, -2));

        setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(TRASH,
                        "Supprimer · " + label));
            }
            @Override public boolean performAccessibilityAction(View host, int action, Bundle args) {
                if (action == TRASH) { commit(); return true; }
                return super.performAccessibilityAction(host, action, args);
            }
        });
    }

    private int dp(int value) { return Math.round(value * density); }

    /**
     * Blocks or allows interception by the parent, for example a scrolling list.
     */
    private void lock(boolean active) {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(active);
    }

    private void tracking(boolean active) {
        if (tracking != active) {
            tracking = active;
            gesture.accept(active);
        }
    }

    private void commit() {
        if (committed) return;
        committed = true;
        dragging = false;
        lock(false);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        action.run();
        // Tracking is reported as ended only after the action has run.
        tracking(false);
    }

    private void offset(float value) {
        content.setTranslationX(value);
        revealBackground.setColor(value < 0 ? 0xffb3261e : Color.TRANSPARENT);
        remove.setVisibility(value < 0 ? VISIBLE : INVISIBLE);
    }

    private void reset() {
        offset(0);
        dragging = false;
        lock(false);
        tracking(false);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every down resets the flags and claims the touch from the parent at once. The claim is
        // dropped later if the motion turns out to be vertical.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            x = event.getX();
            y = event.getY();
            origin = content.getTranslationX();
            cancelled = vertical = dragging = false;
            tracking(true);
            lock(true);
        }
        // More than one pointer abandons the gesture, closes the row and takes the stream.
        if (event.getPointerCount() != 1) {
            cancelled = true;
            reset();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !vertical && !cancelled) {
            float dx = event.getX() - x;
            float dy = event.getY() - y;
            // Vertical wins ties. The gesture is abandoned and the parent may scroll.
            if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
                vertical = true;
                cancelled = true;
                lock(false);
                tracking(false);
                return false;
            } else if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                // A leftward move, or any move on a row already open (origin below 0), starts
                // dragging. A rightward move on a closed row is abandoned but still intercepted.
                if (dx < 0 || origin < 0) {
                    dragging = true;
                    lock(true);
                    // The offset is origin + dx, clamped to [-75% width, 0]. For example, width
                    // 400, origin -260 and dx +100 gives -160.
                    offset(Math.max(-getWidth() * .75f, Math.min(0, origin + dx)));
                } else {
                    cancelled = true;
                    tracking(false);
                }
                return true;
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (!dragging) lock(false);
            tracking(false);
        }
        // Once dragging, intercepting sends the rest of the stream to onTouchEvent.
        return dragging;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() != 1) { cancelled = true; reset(); return true; }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (cancelled || vertical) return true;
                float dx = event.getX() - x;
                float dy = event.getY() - y;
                // Same start rule as interception, applied when events reach this view without
                // intercept having set dragging.
                if (!dragging && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f &&
                        (dx < 0 || origin < 0)) {
                    dragging = true;
                    lock(true);
                }
                // A vertical drift beyond both twice the slop and 1.5 times dx cancels the
                // gesture, even after dragging has started.
                if (Math.abs(dy) > Math.max(slop * 2, Math.abs(dx) * 1.5f)) {
                    cancelled = true;
                    reset();
                    return true;
                }
                if (dragging) offset(Math.max(-getWidth() * .75f, Math.min(0, origin + dx)));
                return true;
            case MotionEvent.ACTION_UP:
                // How far left of the closed position the release point lies, counting the offset
                // the gesture started from.
                float reveal = -(origin + event.getX() - x);
                // A full delete needs max(72 dp, 25% of the width): at density 2.5 and width 400
                // that is max(180, 100) = 180 px. From 52 dp (130 px) up to that, the row settles
                // open at 104 dp, exactly the button width; below 130 px it springs back.
                if (dragging && !cancelled && reveal >= Math.max(dp(72), getWidth() * .25f)) {
                    lock(false);
                    commit();
                } else if (dragging && !cancelled && reveal >= dp(52)) {
                    offset(-dp(104));
                    dragging = false;
                    lock(false);
                    // Tracking ends while the row stays open. origin picks up this offset on the
                    // next down.
                    tracking(false);
                } else reset();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelled = true;
                reset();
                return true;
            // Consuming every other action, including down, keeps later events coming to this
            // view.
            default: return true;
        }
    }

    /**
     * Detaching closes an open row and releases the parent block and the tracking callback, so a
     * removed or reused row leaves neither set.
     */
    @Override protected void onDetachedFromWindow() {
        reset();
        super.onDetachedFromWindow();
    }
}
