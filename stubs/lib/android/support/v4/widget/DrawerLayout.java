// Stand-in for the support library's android.support.v4.widget.DrawerLayout: a FrameLayout whose
// children with a start/end (left/right) layout_gravity are drawers, shown when open and gone when
// closed; an open drawer dims the content, and a tap outside it closes it.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Unlike the library, drawers do not slide: opening and closing only switch visibility between
 * VISIBLE and GONE, with no animation, edge swipe to open, lock mode or drawer listeners.
 */
public class DrawerLayout extends FrameLayout {

    private static final int SCRIM_COLOR = 0x99000000;

    private Drawable mShadowLeft, mShadowRight;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The shadow is drawn along the open drawer's inner edge. */
    public void setDrawerShadow(int resId, int gravity) {
        Drawable shadow = getContext().getDrawable(resId);
        if ((absoluteGravity(gravity) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            mShadowRight = shadow;
        } else {
            mShadowLeft = shadow;
        }
        invalidate();
    }

    public void openDrawer(int gravity) {
        openDrawer(requireDrawer(gravity));
    }

    public void openDrawer(View drawerView) {
        checkDrawerView(drawerView);
        if (drawerView.getVisibility() != VISIBLE) {
            drawerView.setVisibility(VISIBLE);
            drawerView.bringToFront();
        }
    }

    public void closeDrawer(int gravity) {
        closeDrawer(requireDrawer(gravity));
    }

    public void closeDrawer(View drawerView) {
        checkDrawerView(drawerView);
        if (drawerView.getVisibility() != GONE) {
            drawerView.setVisibility(GONE);
        }
    }

    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawerView(getChildAt(i))) {
                closeDrawer(getChildAt(i));
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerOpen(View drawerView) {
        checkDrawerView(drawerView);
        return drawerView.getVisibility() == VISIBLE;
    }

    private int absoluteGravity(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
    }

    private int drawerGravity(View child) {
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        return gravity == LayoutParams.UNSPECIFIED_GRAVITY ? 0 : absoluteGravity(gravity) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawerView(View child) {
        if (child == null || child.getParent() != this) {
            return false;
        }
        int gravity = drawerGravity(child);
        return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
    }

    private void checkDrawerView(View view) {
        if (!isDrawerView(view)) {
            throw new IllegalArgumentException("View " + view + " is not a sliding drawer");
        }
    }

    private View findDrawer(int gravity) {
        int wanted = absoluteGravity(gravity) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && drawerGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " + gravity);
        }
        return drawer;
    }

    private View findOpenDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawerView(child) && child.getVisibility() == VISIBLE) {
                return child;
            }
        }
        return null;
    }

    /** Drawers start closed. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawerView(child)) {
            child.setVisibility(GONE);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        View open = findOpenDrawer();
        if (open != null && !isDrawerView(child)) {
            canvas.save();
            canvas.clipRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            // The scrim is at full strength whenever a drawer is open, where the library fades it
            // with the drawer's slide offset.
            canvas.drawColor(SCRIM_COLOR);
            canvas.restore();
        } else if (child == open) {
            boolean left = drawerGravity(child) == Gravity.LEFT;
            Drawable shadow = left ? mShadowLeft : mShadowRight;
            if (shadow != null) {
                int w = Math.max(shadow.getIntrinsicWidth(), 0);
                int edge = left ? child.getRight() : child.getLeft();
                shadow.setBounds(left ? edge : edge - w, child.getTop(), left ? edge + w : edge, child.getBottom());
                shadow.draw(canvas);
            }
        }
        return result;
    }

    /** A touch outside the open drawer goes to no one else and closes the drawer when lifted. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View open = findOpenDrawer();
        if (open != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && (ev.getX() < open.getLeft() || ev.getX() >= open.getRight() || ev.getY() < open.getTop() || ev.getY() >= open.getBottom())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (findOpenDrawer() != null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                // Closes every drawer at once on release; the library animates the close.
                closeDrawers();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
