// Stand-in for the support library's android.support.v7.app.ActionBar: hands each call on to the
// framework's android.app.ActionBar of the activity.
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {
    final android.app.ActionBar mActionBar;

    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height, int gravity) {
            super(width, height, gravity);
        }
    }

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mActionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeAsUpIndicator(Drawable indicator) {
        mActionBar.setHomeAsUpIndicator(indicator);
    }

    public void setTitle(int resId) {
        mActionBar.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        mActionBar.setTitle(title);
    }
}
