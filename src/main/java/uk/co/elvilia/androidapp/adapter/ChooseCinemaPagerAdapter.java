package uk.co.elvilia.androidapp.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import uk.co.elvilia.androidapp.fragment.ChooseCinema;

/**
 * Pager adapter to provide pages with lists of cinemas amongst which user will select one.
 * First page is page with cinemas located closest to user's current location. Second page is
 * page with all cinemas in alphabetical groups.
 */
public class ChooseCinemaPagerAdapter extends
		FragmentStatePagerAdapter {

	/**
	 * Tab keys for the two pages: cinemas nearest the user, and all cinemas grouped
	 * alphabetically.
	 */
	public static final String TAB_NEAR_ME = "nearMe";
	public static final String TAB_ALPHA = "alpha";

	private final String titleNearMe;
	private final String titleAlpha;

	public ChooseCinemaPagerAdapter(FragmentManager fm, String titleNearMe,
			String titleAlpha) {
		super(fm);
		this.titleNearMe = titleNearMe;
		this.titleAlpha = titleAlpha;
	}

	@Override
	public Fragment getItem(int i) {

		Fragment fragment;
		
		// Both pages use the same fragment and differ only in the distanceModeEnabled flag.
		// Positions must stay in step with getPageTitle and getCount, which is 2.
		switch (i) {
		case 0:
			fragment = new ChooseCinema();
			Bundle b = new Bundle();
			b.putBoolean("distanceModeEnabled", true);
			fragment.setArguments(b);
			break;
		case 1:
			fragment = new ChooseCinema();
			b = new Bundle();
			b.putBoolean("distanceModeEnabled", false);
			fragment.setArguments(b);
			break;
		default:
			throw new IllegalArgumentException("Wrong position!");
		}
		
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title;
		// Any position other than 0 or 1 throws, matching getItem.
		switch (position) {
		case 0:
			title = this.titleNearMe;
			break;
		case 1:
			title = this.titleAlpha;
			break;
		default:
			throw new IllegalArgumentException("Wrong position!");
		}

		return title;
	}

	@Override
	public int getCount() {
		return 2;
	}
}
