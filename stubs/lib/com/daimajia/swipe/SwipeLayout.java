// Stand-in for AndroidSwipeLayout's com.daimajia.swipe.SwipeLayout: a row whose last child (the
// surface) can be dragged to the left to uncover its first child (the bottom view) at the right edge;
// PullOut pulls the bottom view in beside the surface, LayDown leaves it lying under the surface.
// A tap that is not a drag counts as a click on the row of an enclosing list.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * Only a leftward drag that uncovers a view at the right edge is handled; the library also offers
 * left, top and bottom drag edges and swipe listeners.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode {
        LayDown,
        PullOut
    }

    private ShowMode mShowMode = ShowMode.PullOut;
    private float mOffset;
    private final int mTouchSlop;
    private float mDownX, mDownY, mDownOffset;
    private boolean mDragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    public void open() {
        // Jumps straight to the open position; the library's open() and close() slide the surface
        // there with an animation by default.
        setOffset(bottomWidth());
    }

    public void close() {
        setOffset(0);
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View bottom() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int bottomWidth() {
        View bottom = bottom();
        return bottom != null ? bottom.getWidth() : 0;
    }

    private void setOffset(float offset) {
        mOffset = Math.max(0, Math.min(offset, bottomWidth()));
        View surface = surface();
        View bottom = bottom();
        if (surface != null) {
            surface.setTranslationX(-mOffset);
        }
        if (bottom != null) {
            bottom.setTranslationX(mShowMode == ShowMode.PullOut ? bottom.getWidth() - mOffset : 0);
            bottom.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
        }
    }

    /** The bottom view sits at the right edge; the surface fills the row. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View bottomView = bottom();
        if (bottomView != null) {
            int width = right - left - getPaddingRight();
            bottomView.layout(width - bottomView.getMeasuredWidth(), bottomView.getTop(), width, bottomView.getBottom());
        }
        setOffset(mOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mDragging && isTap(ev)) {
            if (mOffset > 0) {
                close();
            } else {
                clickListRow();
            }
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mDragging = false;
        }
        return true;
    }

    private boolean isTap(MotionEvent ev) {
        return Math.abs(ev.getX() - mDownX) <= mTouchSlop && Math.abs(ev.getY() - mDownY) <= mTouchSlop;
    }

    private void track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownOffset = mOffset;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    setOffset(mDownOffset - dx);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // On release the surface jumps at once to fully open or closed; the library
                    // slides it to that position instead.
                    setOffset(mOffset > bottomWidth() / 2f ? bottomWidth() : 0);
                }
                break;
        }
    }

    private void clickListRow() {
        ViewParent parent = getParent();
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(this, position, list.getItemIdAtPosition(position));
            }
        } else {
            performClick();
        }
    }
}
