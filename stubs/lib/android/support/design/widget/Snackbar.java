// Stand-in for the design library's android.support.design.widget.Snackbar: a bar with a message and
// an optional action, shown at the bottom of the nearest CoordinatorLayout (or the window content)
// above the given view, until its duration ends, its action is tapped or another snackbar shows.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private static WeakReference<Snackbar> sShown = new WeakReference<>(null);

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final TextView mMessage;
    private TextView mAction;
    private final int mDuration;
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        Context context = parent.getContext();
        int pad = dp(context, 16);
        mView = new LinearLayout(context);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setBackgroundColor(0xff323232);
        mView.setPadding(pad, pad / 2, pad / 2, pad / 2);
        mView.setClickable(true);
        mMessage = new TextView(context);
        mMessage.setText(text);
        mMessage.setTextColor(0xffffffff);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mMessage.setPadding(0, pad / 2, 0, pad / 2);
        mView.addView(mMessage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration);
    }

    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof CoordinatorLayout) {
                return (ViewGroup) view;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    /**
     * An empty action text with a listener still shows the action here, whereas the design library
     * hides the action when the text is empty as well as when the listener is null.
     */
    public Snackbar setAction(CharSequence text, final View.OnClickListener listener) {
        if (mAction == null) {
            Context context = mView.getContext();
            mAction = new TextView(context);
            mAction.setTextColor(0xffffc107);
            mAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            mAction.setTypeface(Typeface.DEFAULT_BOLD);
            mAction.setAllCaps(true);
            mAction.setGravity(Gravity.CENTER);
            int pad = dp(context, 8);
            mAction.setPadding(pad, pad, pad, pad);
            mView.addView(mAction, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mAction.setText(text);
        if (listener == null) {
            mAction.setVisibility(View.GONE);
            mAction.setOnClickListener(null);
        } else {
            mAction.setVisibility(View.VISIBLE);
            mAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    dismiss();
                }
            });
        }
        return this;
    }

    /**
     * The bar is added at once, without the design library's slide-in animation.
     */
    public void show() {
        Snackbar shown = sShown.get();
        if (shown != null && shown != this) {
            shown.dismiss();
        }
        sShown = new WeakReference<>(this);
        if (mView.getParent() == null) {
            mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        mView.removeCallbacks(mTimeout);
        if (mDuration != LENGTH_INDEFINITE) {
            mView.postDelayed(mTimeout, mDuration == LENGTH_SHORT ? 1500 : mDuration == LENGTH_LONG ? 2750 : mDuration);
        }
    }

    /**
     * Removal is immediate too, where the design library first animates the bar out.
     */
    public void dismiss() {
        mView.removeCallbacks(mTimeout);
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        if (sShown.get() == this) {
            sShown.clear();
        }
    }

    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
