// Stand-in for the support library's android.support.v4.widget.SwipeRefreshLayout: a layout around a
// scrollable child; pulling down past the trigger distance while the child is at its top starts a
// refresh (its listener is told), and a round progress mark is drawn at the top while refreshing.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public static final int DEFAULT = 1;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private int[] mColors = {0xff1e88e5};
    private final float mDensity;
    private int mTriggerDistance;
    private final int mTouchSlop;
    private float mDownY, mPull;
    private boolean mDragging;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mTriggerDistance = (int) (64 * mDensity);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows or hides the progress mark; only a pull by the user calls the listener. */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidate();
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            mColors = colors.clone();
        }
        invalidate();
    }

    public void setDistanceToTriggerSync(int distance) {
        mTriggerDistance = distance;
    }

    /** Only the default size is drawn. */
    public void setSize(int size) {
    }

    /** Whether the content can still scroll up, in which case a pull scrolls it instead. */
    public boolean canChildScrollUp() {
        View target = getChildCount() > 0 ? getChildAt(0) : null;
        return target != null && target.canScrollVertically(-1);
    }

    private boolean canPull() {
        return isEnabled() && !mRefreshing && !canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canPull()) {
            mDragging = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - mDownY > mTouchSlop) {
                    mDragging = true;
                }
                break;
            default:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull() && !mDragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The pull is the raw finger travel, so a refresh starts once the finger passes
                // the trigger distance; the support library halves the travel with a drag rate of
                // 0.5, so there a longer pull is needed.
                mPull = Math.max(0, ev.getY() - mDownY);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                boolean trigger = mPull > mTriggerDistance;
                mPull = 0;
                mDragging = false;
                if (trigger) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                invalidate();
                break;
            default:
                mPull = 0;
                mDragging = false;
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mRefreshing && mPull <= 0) {
            return;
        }
        float radius = 20 * mDensity;
        float cx = getWidth() / 2f;
        float cy = mRefreshing ? radius * 2 : Math.min(mPull, mTriggerDistance) - radius;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xfffafafa);
        canvas.drawCircle(cx, cy, radius, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * mDensity);
        // Only the first colour of the scheme is used; the support library's spinner steps through
        // every colour it is given.
        mPaint.setColor(mColors[0]);
        float r = radius * 0.55f;
        float sweep = mRefreshing ? 270 : 300 * Math.min(1f, mPull / mTriggerDistance);
        canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), -90, sweep, false, mPaint);
    }
}
