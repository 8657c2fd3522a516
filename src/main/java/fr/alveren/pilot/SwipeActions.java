/*
 * Adds a swipe-left-to-trash gesture to an existing row view, plus an accessibility action that
 * does the same thing. attach installs a delegate and a touch listener. The listener follows one
 * pointer from its down position and fixes the direction once it passes the touch slop. It then
 * slides the row left and draws a Reveal in the parent's overlay behind it. On release it runs the
 * trash callback if the drag went far enough. reset is the shared cleanup, called on every new
 * down and on every abandon path.
 */
package fr.alveren.pilot;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;

/** Swipe-left-to-trash gesture and matching accessibility action for list rows. */
final class SwipeActions {
    /**
     * Draws the trash background in the parent's overlay, clipped to the rightmost amount pixels
     * of the row's bounds, so the visible strip grows as the row slides left.
     */
    private static final class Reveal extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float density;
        final RectF row = new RectF();
        /**
         * Width in pixels currently uncovered, copied from the row's negative translation. Zero or
         * less draws nothing.
         */
        float amount;
        Reveal(float density) { this.density = density; }
        @Override public void draw(Canvas canvas) {
            if (amount <= 0) return;
            int save = canvas.save();
            canvas.clipRect(row.right - amount, row.top, row.right, row.bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffb3261e);
            // The rounded rectangle spans the whole row, but the clip shows only the uncovered
            // strip. The corner radius is 14 dp.
            canvas.drawRoundRect(row, 14 * density, 14 * density, paint);
            // The icon is centred 30 dp in from the right edge and vertically centred. It is built
            // from a box, a lid line, a handle and two inner strokes, all scaled by density.
            float x = row.right - 30 * density, y = (row.top + row.bottom) / 2;
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            canvas.drawRect(x - 7 * density, y - 5 * density, x + 7 * density, y + 9 * density, paint);
            canvas.drawLine(x - 10 * density, y - 8 * density, x + 10 * density, y - 8 * density, paint);
            canvas.drawLine(x - 4 * density, y - 11 * density, x + 4 * density, y - 11 * density, paint);
            canvas.drawLine(x - 3 * density, y - 2 * density, x - 3 * density, y + 6 * density, paint);
            canvas.drawLine(x + 3 * density, y - 2 * density, x + 3 * density, y + 6 * density, paint);
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Generated once per class load, so the custom action ID does not collide with other IDs from
     * generateViewId.
     */
    private static final int TRASH = View.generateViewId();
    static void attach(View view, Runnable trash) {
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        float density = view.getResources().getDisplayMetrics().density;
        view.setLongClickable(false);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        TRASH, "Mettre à la corbeille récupérable"));
            }
            @Override public boolean performAccessibilityAction(View host, int action, Bundle args) {
                // The accessibility path reaches the same trash callback with no distance check.
                if (action == TRASH) { trash.run(); return true; }
                return super.performAccessibilityAction(host, action, args);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            // State kept between events: raw start coordinates, the locked direction, whether this
            // gesture was abandoned, and the overlay host and drawable while a reveal is shown.
            float x, y; boolean horizontal, vertical, cancelled; ViewGroup host; Reveal reveal;
            @Override public boolean onTouch(View row, MotionEvent event) {
                // A second finger abandons the gesture and consumes the event. cancelled stays
                // true until the next down, so the release cannot trash.
                if (event.getPointerCount() != 1) { cancelled = true; row.cancelLongPress(); reset(); return true; }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the row is translated during the
                        // drag, which would shift view-relative coordinates. Returning false lets
                        // normal click handling see the down.
                        reset(); x = event.getRawX(); y = event.getRawY(); cancelled = false;
                        return false;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = event.getRawX() - x, dy = event.getRawY() - y;
                        // Once the gesture is horizontal, a vertical drift beyond twice the slop
                        // and beyond 1.5 times dx abandons it. For example, with slop 8, dx -10
                        // and dy 20 passes both tests (20 > 16 and 20 > 15).
                        if (horizontal && Math.abs(dy) > slop * 2 && Math.abs(dy) > Math.abs(dx) * 1.5f) {
                            reset(); vertical = true; cancelled = true; return false;
                        }
                        if (!horizontal && !vertical) {
                            // The direction is chosen once. Vertical wins ties; horizontal needs
                            // dx past the slop and more than 1.5 times dy. Only a leftward start
                            // blocks parent interception, and a rightward drag is clamped to zero
                            // by show.
                            if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) {
                                vertical = true; row.cancelLongPress();
                            } else if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                                horizontal = true; row.cancelLongPress();
                                if (dx < 0 && row.getParent() != null)
                                    row.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        // Clearing the pressed state keeps the row from looking clicked while it
                        // slides.
                        if (horizontal) { show(dx); row.setPressed(false); return true; }
                        return false;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Computed before reset, which clears the direction flags.
                        boolean captured = horizontal || vertical || cancelled;
                        // Trashing needs the release to be at least max(72 dp, a quarter of the
                        // width) left of the start. On a 400 px row at density 2.5 that is
                        // max(180, 100) = 180 px.
                        boolean delete = horizontal && !cancelled &&
                                event.getRawX() - x <= -Math.max(72 * density, row.getWidth() * .25f);
                        reset();
                        if (delete) { row.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); trash.run(); }
                        // Returning true for any tracked gesture keeps the up from also counting
                        // as a click.
                        return captured;
                    } case MotionEvent.ACTION_CANCEL:
                        reset(); cancelled = true; return false;
                    // Other actions, such as extra pointer events, are consumed only while a
                    // horizontal or abandoned gesture is in progress.
                    default: return horizontal || cancelled;
                }
            }
            void show(float dx) {
                // Translation is clamped between 0 and -60% of the width, so a rightward drag
                // moves nothing and the row never slides further than 60%.
                view.setTranslationX(Math.max(-view.getWidth() * .6f, Math.min(0, dx)));
                // The drawable is created on the first horizontal move and placed at the row's
                // layout bounds in the parent, which is the overlay's coordinate space.
                if (reveal == null && view.getParent() instanceof ViewGroup) {
                    host = (ViewGroup) view.getParent();
                    reveal = new Reveal(density);
                    reveal.row.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    host.getOverlay().add(reveal);
                }
                // amount follows the clamped translation, not the raw dx, so the strip never
                // exceeds 60% of the width.
                if (reveal != null) { reveal.amount = -view.getTranslationX(); reveal.invalidateSelf(); }
            }
            void reset() {
                view.setTranslationX(0);
                // Removing the drawable and dropping both references means the next gesture builds
                // a new one at the row's current bounds.
                if (host != null && reveal != null) host.getOverlay().remove(reveal);
                host = null; reveal = null; horizontal = vertical = false;
                // Releases any interception block set when a leftward swipe began.
                if (view.getParent() != null) view.getParent().requestDisallowInterceptTouchEvent(false);
                view.setPressed(false);
            }
        });
    }
}
