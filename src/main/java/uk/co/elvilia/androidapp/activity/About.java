/*
 * Shows the about screen: the app version, plus three buttons that open web pages for terms of
 * use, other policies and contact details. onCreate sets the layout, reports a screen view, titles
 * the toolbar and tints one arrow icon that all three buttons share. btnOnClick turns the clicked
 * button into a path template, formats it through one of two Constants helpers and passes it to
 * Base.startWebviewActivity. Back and up navigation both close the screen with a slide-out-right
 * animation.
 */
package uk.co.elvilia.androidapp.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;

public class About extends Base {
    protected static final String TAG = About.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        // trackScreenView receives the activity field, which Base.onCreate assigns, so
        // super.onCreate has to run before this line.
        ELVILIAApplication.getInstance().trackScreenView(activity, "setting - about");
        setupToolbar(R.string.nav_drawer_actions_about);

        TextView versionText = (TextView) findViewById(R.id.versionText);
        if (versionText != null) {
            // about_version is a format string that takes the version name; getVersionString
            // supplies "?" when the package lookup fails.
            versionText.setText(getResources().getString(R.string.about_version, getVersionString()));
        }

        Resources resources = getResources();
        int color;
        Drawable drawable;
        // API 23 and above use the theme-aware overloads; older releases fall back to the
        // single-argument forms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            color = resources.getColor(R.color.colorPrimary, getTheme());
            drawable = resources.getDrawable(R.drawable.ic_arrow_forward_black_24dp, getTheme());
        } else {
            color = resources.getColor(R.color.colorPrimary);
            drawable = resources.getDrawable(R.drawable.ic_arrow_forward_black_24dp);
        }
        if (drawable != null) {
            // SRC_IN keeps the icon's shape but paints it in the primary colour; all three buttons
            // get this same drawable instance, so they show the same tint.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Button btnTAndC = (Button) findViewById(R.id.btnTAndC);
            btnTAndC.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            Button btnPolicies = (Button) findViewById(R.id.btnPolicies);
            btnPolicies.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            Button btnContact = (Button) findViewById(R.id.btnContact);
            btnContact.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    public void btnOnClick(View v) {
        switch (v.getId()) {
            case R.id.btnTAndC:
                startWebView(v.getContext(), getString(R.string.about_t_and_c), "%s/privacy-and-legal/terms-of-use/?headless=1");
                break;

            case R.id.btnPolicies:
                startWebView(v.getContext(), getString(R.string.about_other_policies), "%s/privacy-and-legal/general-admission-terms/?headless=1");
                break;
            case R.id.btnContact:
                startApiWebView(v.getContext(), getString(R.string.about_contact), "%s/webviews/contact-us.html");
                break;
        }
    }

    private void startWebView(Context ctx, String title, String url) {
        startWebviewActivity(ctx, title, Constants.formatLocationMobiUrl(url));
    }

    private void startApiWebView(Context ctx, String title, String url) {
        startWebviewActivity(ctx, title, Constants.formatLocationApiUrl(url));
    }

    /**
     * Method for handling the back press from the navigation bar
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // The reverse of the slide-in used by startSlidingActivity, so the screen leaves to the
        // right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
