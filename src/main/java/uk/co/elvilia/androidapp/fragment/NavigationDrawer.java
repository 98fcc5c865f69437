package uk.co.elvilia.androidapp.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.adapter.NavigationDrawerListAdapter;
import uk.co.elvilia.androidapp.custom.NavigationDrawerItemView;
import uk.co.elvilia.androidapp.model.NavigationDrawerItem;

/**
 * Fragment used for the Navigation Drawer
 *
 */
public class NavigationDrawer extends Fragment {

    /**
     * Key under which the checked drawer row is written to the saved-state bundle; onCreate reads
     * it back, so the position survives recreation.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Index of the checked drawer row; starts at 0, so the first item is selected when the
     * fragment is first created.
     */
    private int mCurrentSelectedPosition = 0;

    private String[] mNavMenuTitles;
    private TypedArray mNavMenuIcons;
    private ArrayList<NavigationDrawerItem> mNavigationDrawerItems;
    private NavigationDrawerListAdapter mAdapter;

    private DrawerLayout mDrawerLayout;

    public NavigationDrawer() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // Runs before onCreateView and before setUp, so only the position is stored and the
        // callback fires if onAttach already set it; the list and drawer are still null here.
        selectItem(mCurrentSelectedPosition);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root must be a LinearLayout in the layout file, or this cast throws.
        LinearLayout drawerListMainView = (LinearLayout)inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView = (ListView) drawerListMainView.findViewById(R.id.navigation_drawer_list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // The country and settings rows are fixed views outside the list; each one passes its own
        // view id to the activity rather than a list position.
        NavigationDrawerItemView uk = (NavigationDrawerItemView) drawerListMainView.findViewById(R.id.navigation_drawer_setting_country_uk);
        uk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSetting(v.getId());
            }
        });

        NavigationDrawerItemView ire = (NavigationDrawerItemView) drawerListMainView.findViewById(R.id.navigation_drawer_setting_country_ire);
        ire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSetting(v.getId());
            }
        });

        drawerListMainView.findViewById(R.id.navigation_drawer_setting_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSetting(v.getId());
            }
        });

        drawerListMainView.findViewById(R.id.navigation_drawer_setting_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSetting(v.getId());
            }
        });

        drawerListMainView.findViewById(R.id.navigation_drawer_setting_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSetting(v.getId());
            }
        });

        // Must run after mDrawerListView is assigned, because it sets the adapter on that list.
        updateNavigationItems();

        // Re-checks the stored position on the freshly built list, since a new view starts with
        // nothing checked.
        mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);

        // mark the currently chosen country in the settings list
        if(Constants.APP_LOCATION.ire.equals(ELVILIAApplication.getInstance().getChoosenLocation())) {
            uk.replaceIcon(R.drawable.drawer_radio_passive);
            ire.replaceIcon(R.drawable.drawer_radio_active);
        } else {
            uk.replaceIcon(R.drawable.drawer_radio_active);
            ire.replaceIcon(R.drawable.drawer_radio_passive);
        }
        return drawerListMainView;
    }

    /**
     * Function to update the menu items as needed
     */
    public void updateNavigationItems() {
        // display member card menu items or guest menu items
        SharedPreferences customerPrefs = ELVILIAApplication.getInstance().getCustomerDataPrefs();
        // A missing card id reads as "", and "0" is treated the same way: both mean no card.
        String customerCardId = customerPrefs.getString("customerCardId", "");
        boolean customerIdIsSet = ELVILIAApplication.getInstance().hasCustomerLoginInPrefs();

        // The reduced no-card menu is shown only for a logged-in customer with rewards data and no
        // card. Every other case, including a card holder, gets the default menu.
        if (ELVILIAApplication.getInstance().getCustomerDataRewards() != null
                && customerIdIsSet
                && (customerCardId.equals("0") || customerCardId.isEmpty())) {
            Log.d("Nav Drawer", "updateNavigationItems user logged in but has no OPC");
            // logged in without card
            mNavMenuTitles = getResources().getStringArray(R.array.nav_drawer_titles_no_opc);
            mNavMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons_no_opc);
        } else {
            // guest
            Log.d("Nav Drawer", "updateNavigationItems user not logged in");
            mNavMenuTitles = getResources().getStringArray(R.array.nav_drawer_titles);
            mNavMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        }

        // navigation drawer titles and icons (titles must be defined in the same order as the drawer icons)
        mNavigationDrawerItems = new ArrayList<>();

        // adding navigation drawer items to array
        int i = 0;
        // Icons are looked up by the same index as the titles. A missing icon entry gives -1, so
        // both arrays must be kept the same length and order.
        for (String menuText : mNavMenuTitles) {
            mNavigationDrawerItems.add(new NavigationDrawerItem(menuText, mNavMenuIcons.getResourceId(i, -1)));
            i++;
        }

        // Recycle the typed array
        mNavMenuIcons.recycle();

        mAdapter = new NavigationDrawerListAdapter(getActivity(), mNavigationDrawerItems);
        mDrawerListView.setAdapter(mAdapter);
    }

    public boolean isDrawerOpen() {
        // False until setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs the activity's view already inflated, so call this after setContentView; otherwise
        // the container view is null and closeDrawer gets null.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    }

    /**
     * Records and checks the row, closes the drawer, then tells the activity. Each step is skipped
     * while its target is still null.
     */
    private void selectItem(int position) {
        Log.d("NavigationDrawer", "selectItem: " + Integer.toString(position));
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Closes the drawer and passes the clicked view's id on to the activity; the checked list row
     * stays as it was.
     */
    private void selectSetting(int settingId) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerSettingSelected(settingId);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails straight away when the fragment is attached, instead of at the first click, if
            // the host activity lacks the callbacks.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks after detaching do not reach the old activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);

        /**
         * Called when an item in the navigation drawer settings is selected.
         */
        void onNavigationDrawerSettingSelected(int settingId);
    }
}
