package uk.co.elvilia.androidapp.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.adapter.ChooseCinemaPagerAdapter;
import uk.co.elvilia.androidapp.sitedistance.SiteDistance;

/**
 * Cinema chooser: the tabs "near me" (by distance) and "A-Z" (by name), each a
 * fragment.ChooseCinema list. Its extras ("siteList", "hasBackIntent", "filmId") are read by the
 * lists.
 */
public class ChooseCinema extends Base {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_cinema);
        initView();
        setActionBarTitle(R.string.choose_cinema_title);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The two tab titles are passed in tab order: near me first, then A-Z.
        pager.setAdapter(new ChooseCinemaPagerAdapter(getSupportFragmentManager(),
                getString(R.string.choose_cinema_tab_near_me), getString(R.string.choose_cinema_tab_alpha)));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
    }

    /**
     * Answer to the lists' location permission request (request code 1). A denial switches the
     * lists' link to the app settings; a grant computes the distances, which the lists show when
     * they resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes have already gone to super and need nothing here.
        if (requestCode != MY_PERMISSIONS_REQUEST_ACCESS_LOCATION) {
            return;
        }
        // An empty grantResults, as when the request is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SiteDistance.getInstance(this).calculateSiteDistancesForCurrentLocation();
        } else {
            // Only the list fragments attached at this moment get the flag.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof uk.co.elvilia.androidapp.fragment.ChooseCinema) {
                    ((uk.co.elvilia.androidapp.fragment.ChooseCinema) fragment).setLocationPermissionDenied(true);
                }
            }
        }
    }
}
