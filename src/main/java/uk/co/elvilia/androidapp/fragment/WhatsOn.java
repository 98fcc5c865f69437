/*
 * Hosts the What's On section as a tabbed pager. onCreateView inflates the layout and sets the
 * title. onViewCreated then attaches a WhatsOnPagerAdapter to the pager, links the TabLayout to
 * it, and records an analytics screen view each time a page is selected.
 */
package uk.co.elvilia.androidapp.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.adapter.WhatsOnPagerAdapter;

/**
 * What's On fragment
 *
 */
public class WhatsOn extends Base {

    protected WhatsOnPagerAdapter mAdapter = null;
    private TabLayout tabLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View whatsOnMainView = inflater.inflate(R.layout.fragment_whatson, container, false);

        mTitle = getResources().getString(R.string.nav_drawer_actions_whats_on);

        return whatsOnMainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager mPager = (ViewPager) view.findViewById(R.id.whats_on_pager);
        // The child fragment manager is used because the pager's pages are fragments nested inside
        // this one.
        mAdapter = new WhatsOnPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);

        // The page-change listener only reports later selections, so the first page (position 0)
        // is recorded here when the view is created.
        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "whats on top");

        // track the current page
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions 0 to 3 map to the top, new, soon and recommended labels. Any other
                // position records nothing.
                switch (position) {
                    case 0:
                        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "whats on top");
                        break;
                    case 1:
                        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "whats on new");
                        break;
                    case 2:
                        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "whats on soon");
                        break;
                    case 3:
                        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "whats on recommended");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's pages and keeps tab selection and
        // paging in sync.
        tabLayout.setupWithViewPager(mPager);
    }
}
