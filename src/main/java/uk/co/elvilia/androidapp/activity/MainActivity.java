package uk.co.elvilia.androidapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.fragment.Cinema;
import uk.co.elvilia.androidapp.fragment.Members;
import uk.co.elvilia.androidapp.fragment.MyElvilia;
import uk.co.elvilia.androidapp.fragment.NavigationDrawer;
import uk.co.elvilia.androidapp.fragment.Rewards;
import uk.co.elvilia.androidapp.fragment.WhatsOn;
import uk.co.elvilia.androidapp.service.AppInitUpdateService;

/**
 * Main screen: the toolbar, the navigation drawer and the container that shows the content
 * fragment of the chosen drawer row.
 */
public class MainActivity extends Base implements NavigationDrawer.NavigationDrawerCallbacks {

    private static final String TAG_NAVIGATION_DRAWER = "FRAGMENT_NAVIGATIONDRAWER";

    private DrawerLayout mDrawerLayout;
    private NavigationDrawer mNavigationDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        // The toolbar's home button opens the drawer.
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.ic_menu));
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        FragmentManager fm = getSupportFragmentManager();
        // After a recreate, such as a rotation, the fragment manager has already restored the
        // drawer by this tag. Adding another one would stack a second drawer.
        mNavigationDrawer = (NavigationDrawer) fm.findFragmentByTag(TAG_NAVIGATION_DRAWER);
        if (mNavigationDrawer == null) {
            mNavigationDrawer = new NavigationDrawer();
            fm.beginTransaction().add(R.id.navigation_drawer, mNavigationDrawer, TAG_NAVIGATION_DRAWER).commit();
            // Runs the add at once, so the drawer fragment is in place before setUp below uses it.
            fm.executePendingTransactions();
        }
        mNavigationDrawer.setUp(R.id.navigation_drawer, mDrawerLayout);

        // Passes on the launching intent's extras, such as the failure flag the splash screen sets
        // when the sync fails or has no connection.
        handleExtras(getIntent().getExtras());
    }

    /**
     * The content fragment of each drawer row, in the order of R.array.nav_drawer_titles; a row
     * whose screen is not part of the app yet gives null and leaves the content as it is.
     */
    protected Class<? extends Fragment> getDrawerFragment(int position) {
        switch (position) {
            case 0:
                return Cinema.class;
            case 1:
                return WhatsOn.class;
            case 2:
                return MyElvilia.class;
            case 3:
                // a logged-in member with rewards data sees the club, anyone else its login
                ELVILIAApplication app = ELVILIAApplication.getInstance();
                // Checked at each selection, so a login or a cleared login changes this row's
                // screen without a restart.
                return app.hasCustomerLoginInPrefs() && app.getCustomerDataRewards() != null ? Rewards.class : Members.class;
            default:
                return null;
        }
    }

    /**
     * A tap on a film row of the cinema page (android:onClick of its filmBox, tagged with the film
     * id) opens the film's info.
     */
    public void openFilmInfo(View filmBox) {
        // The tag must be an Integer film id; a tag of another type throws ClassCastException.
        startFilmInfoActivity((Integer) filmBox.getTag());
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Class<? extends Fragment> fragmentClass = getDrawerFragment(position);
        if (fragmentClass != null) {
            switchFragment(fragmentClass);
        }
    }

    /**
     * Shows a new fragment of the given class in the container, tagged "FRAGMENT_" plus the
     * upper-cased class name so that refreshFragment finds it.
     */
    public void switchFragment(Class<? extends Fragment> fragmentClass) {
        // For example, Rewards.class gives the tag "FRAGMENT_REWARDS" and NavigationDrawer gives
        // "FRAGMENT_NAVIGATIONDRAWER".
        String tag = "FRAGMENT_" + fragmentClass.getSimpleName().toUpperCase();
        Fragment fragment;
        try {
            // Needs a public no-argument constructor; if it fails, the error is logged and the
            // shown content stays as it is.
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "Cannot create fragment " + fragmentClass, e);
            return;
        }
        // No back stack entry is added, so Back does not return to the previous drawer row's
        // screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    /**
     * Rebuilds the drawer's rows, e.g. after a member logged in.
     */
    public void updateNavigationItems() {
        mNavigationDrawer.updateNavigationItems();
    }

    @Override
    public void onNavigationDrawerSettingSelected(int settingId) {
        switch (settingId) {
            case R.id.navigation_drawer_setting_country_uk:
                changeLocation(Constants.APP_LOCATION.uk);
                break;
            case R.id.navigation_drawer_setting_country_ire:
                changeLocation(Constants.APP_LOCATION.ire);
                break;
            case R.id.navigation_drawer_setting_help:
                startWebviewActivity(this, getString(R.string.nav_drawer_actions_help),
                        Constants.formatLocationApiUrl(Constants.URL_HELP));
                break;
            case R.id.navigation_drawer_setting_about:
                startSlidingActivity(this, About.class);
                break;
            case R.id.navigation_drawer_setting_clear:
                ELVILIAApplication.getInstance().clearCustomerData();
                // Row 3 now resolves to Members, so the drawer's rows are rebuilt.
                mNavigationDrawer.updateNavigationItems();
                // a shown club page rebuilds without the member's data and so gives way to the login
                refreshFragment("Rewards");
                break;
            default:
                break;
        }
    }

    /**
     * Stores the location, syncs its data and rebuilds the drawer so that it marks the new country.
     */
    private void changeLocation(Constants.APP_LOCATION location) {
        ELVILIAApplication.getInstance().setChoosenLocation(location);
        startService(new Intent(this, AppInitUpdateService.class));
        // The drawer fragment carries the tag "FRAGMENT_NAVIGATIONDRAWER", so this rebuilds the
        // drawer itself.
        refreshFragment("NavigationDrawer");
    }

    /**
     * A finished sync (a changed country or a retry) rebuilds the cinema page; a cinema that the
     * synced country doesn't list sends the user to the chooser from there.
     */
    @Override
    public void handleStatusOK(String unique_identifier, Bundle bundle) {
        super.handleStatusOK(unique_identifier, bundle);
        if ("appinit_status".equals(unique_identifier)) {
            // "appinit_status" is the status of the AppInitUpdateService run started in
            // changeLocation. Other statuses get only Base's handling.
            refreshFragment("Cinema");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The home button never navigates up; it always opens the drawer, and returning true marks
        // it handled.
        mDrawerLayout.openDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The cinema chooser, started for request 10, answers 1 when a new cinema was chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any other request or result leaves the content unchanged.
        if (requestCode == 10 && resultCode == 1) {
            refreshFragment("Cinema");
        }
    }
}
