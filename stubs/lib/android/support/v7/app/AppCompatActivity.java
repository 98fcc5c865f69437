// Stand-in for the support library's android.support.v7.app.AppCompatActivity: the framework's own
// action bar does the work (a Toolbar becomes it through setActionBar), and up navigation from the
// home item runs onSupportNavigateUp.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    private ActionBar mSupportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        mSupportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (mSupportActionBar == null || mSupportActionBar.mActionBar != actionBar) {
            mSupportActionBar = new ActionBar(actionBar);
        }
        return mSupportActionBar;
    }

    /** Reached from the home (up) item of the action bar. */
    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }

    public boolean onSupportNavigateUp() {
        return super.onNavigateUp();
    }
}
