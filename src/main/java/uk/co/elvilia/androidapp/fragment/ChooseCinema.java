/*
 * Shows a list of cinema sites from the site content provider and lets the user pick one, mark
 * favourites, or open info screens for Luxe, Vista Luxe and Premiere. onCreate reads whether
 * distance mode is on. onResume then fills the list through setupSitesList when distance mode is
 * off or fine location is granted; otherwise it shows a panel asking for that permission.
 * setupSitesList queries the provider, optionally limited to site ids from the hosting activity's
 * intent, and keeps the cursor in sitesCursor, which is replaced on each refresh and closed in
 * onDestroy. Tapping a site either shows a store dialog for Vista sites or makes the site primary
 * and closes the activity.
 */
package uk.co.elvilia.androidapp.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.LuxeInfo;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.activity.PremiereInfo;
import uk.co.elvilia.androidapp.adapter.CinemaListAdapterTools;
import uk.co.elvilia.androidapp.adapter.CinemaListCursorAdapter;
import uk.co.elvilia.androidapp.provider.SiteContent;
import uk.co.elvilia.androidapp.sitedistance.SiteDistance;

public class ChooseCinema extends Fragment {

    private static final String TAG = ChooseCinema.class.getSimpleName();

    /**
     * Cursor behind the list adapter, owned by this fragment. It is closed before a new query
     * replaces it, and again in onDestroy.
     */
    private Cursor sitesCursor = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // Defaults to true when the key is absent. setupSitesList uses it for sort order, adapter
        // mode and fast scroll, and onResume uses it for the permission gate.
        distanceModeEnabled = args.getBoolean("distanceModeEnabled", true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_cinema, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when setupSitesList never ran, for example when only the permission panel was
        // shown.
        if (sitesCursor != null) {
            sitesCursor.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View rootView = getView();
        if (rootView != null) {
            // The list shows when distance mode is off, or when it is on and fine location is
            // granted. Only distance mode without the grant falls to the permission panel. Because
            // this runs in onResume, coming back from the app settings screen checks the grant
            // again.
            if (distanceModeEnabled && (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || !distanceModeEnabled) {
                // Passing true re-queries on every resume, so a cursor is never reused across
                // resumes.
                setupSitesList(rootView, true);
                RelativeLayout infoview = (RelativeLayout) rootView.findViewById(R.id.infoView);
                infoview.setVisibility(View.GONE);

                ListView listView = (ListView) rootView.findViewById(R.id.cinemaList);
                listView.setVisibility(View.VISIBLE);
            } else {
                RelativeLayout infoview = (RelativeLayout) rootView.findViewById(R.id.infoView);
                infoview.setVisibility(View.VISIBLE);

                ListView listView = (ListView) rootView.findViewById(R.id.cinemaList);
                listView.setVisibility(View.GONE);

                TextView permissionLink = (TextView) rootView.findViewById(R.id.permissionLink);
                permissionLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Once locationPermissionDenied is true, the link opens this app's system
                        // settings page instead of asking again. The field is read at click time,
                        // not when the listener is set.
                        if (locationPermissionDenied) {
                            Intent intent = new Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getActivity().getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(intent);
                        } else {
                            // The request goes through the activity, so the result is delivered to
                            // the activity rather than to this fragment.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    uk.co.elvilia.androidapp.activity.Base.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);
                        }
                    }
                });

                // The link text matches what a click will do: a settings hint after a denial, a
                // permission prompt otherwise.
                if (locationPermissionDenied) {
                    permissionLink.setText(Html.fromHtml(getString(R.string.choose_cinema_no_gps_permission_after_deny_link)));
                } else {
                    permissionLink.setText(Html.fromHtml(getString(R.string.choose_cinema_no_gps_permission_link)));
                }
            }
        }
    }

    /**
     * Binds a new adapter to the cinema list and returns the list view. With forceUpdate false and
     * a cursor already held, the retained cursor is reused instead of querying again. It must run
     * while attached, since it reads the activity's intent and content resolver.
     */
    private ListView setupSitesList(View root, boolean forceUpdate) {
        ListView listView = (ListView) root.findViewById(R.id.cinemaList);
        listView.setFastScrollEnabled(false);

        String selection = null;
        String[] selectionArgs = null;

        // The hosting activity can limit the list to given site ids through the siteList intent
        // extra. A null or empty list means all sites are shown.
        List<Integer> filter = getActivity().getIntent().getIntegerArrayListExtra("siteList");
        if (filter != null && filter.size() > 0) {
            // A filter always forces a fresh query, whatever the caller passed.
            forceUpdate = true;
            List<String> selectionList = new ArrayList<>();
            boolean firstEntry = true;
            // Adds one placeholder per id and passes the ids as arguments. For example, ids [4, 9,
            // 12] give "Site._id IN (?,?,?)" with args {"4", "9", "12"}.
            selection = "Site._id IN (";
            for (Integer siteId : filter) {
                selectionList.add(siteId.toString());
                if (firstEntry) {
                    selection = selection + "?";
                    firstEntry = false;
                } else {
                    selection = selection + ",?";
                }
            }
            selection = selection + ")";
            selectionArgs = selectionList.toArray(new String[]{});
        }

        if (forceUpdate || sitesCursor == null) {
            // Rows sort by priID, then favID, both descending, then by distanceFromGPS ascending
            // in distance mode or by name otherwise.
            String sortOrder = distanceModeEnabled ? "priID DESC, favID DESC, distanceFromGPS ASC"
                    : "priID DESC, favID DESC, name ASC";
            // The old cursor is closed before it is replaced; the adapter built below receives the
            // new one.
            if (sitesCursor != null) {
                sitesCursor.close();
            }
            sitesCursor = getActivity().getContentResolver().query(SiteContent.SiteColumns.CONTENT_URI, null, selection, selectionArgs, sortOrder);
        } else {
            Log.d(TAG, "Using retained sites list");
        }
        Log.d(TAG, "Found " + sitesCursor.getCount() + " sites");
        CinemaListAdapterTools.CinemaListMode listAdapterMode;
        // Without distance mode, distances are still shown (ALPHA_WITH_DISTANCE) when SiteDistance
        // reports fresh data for the current location; otherwise plain ALPHA is used.
        if (distanceModeEnabled) {
            listAdapterMode = CinemaListAdapterTools.CinemaListMode.DISTANCE;
        } else {
            listAdapterMode = SiteDistance.getInstance(getContext()).isFreshDataAvailableForCurrentLocation() ?
                    CinemaListAdapterTools.CinemaListMode.ALPHA_WITH_DISTANCE : CinemaListAdapterTools.CinemaListMode.ALPHA;
        }

        // A new adapter on every call. The four button listeners are handed in so each row's
        // buttons route to the listeners below.
        CinemaListCursorAdapter listAdapter = new CinemaListCursorAdapter(
                listAdapterMode,
                getContext(),
                sitesCursor,
                favButtonClickListener,
                luxeInfoButtonClickListener,
                vistaLuxeInfoButtonClickListener,
                premiereInfoButtonClickListener
        );

        listView.setOnItemClickListener(cinemaClickListener);
        listView.setAdapter(listAdapter);
        // Fast scroll is turned on only for the alphabetical order. Switching it off at the top of
        // the method keeps a distance list from inheriting it from an earlier call.
        if (!distanceModeEnabled) {
            listView.setFastScrollEnabled(true);
        }

        return listView;
    }

    /**
     * The row button's tag must hold the site id as an Integer. When the database call returns
     * false, the list is left as it is.
     */
    private View.OnClickListener favButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ELVILIAApplication.getInstance().changeCinemaFavouriteInDatabase((Integer) v.getTag())) {
                // update sites list/cursor if favourite status has changed, to set sort order correctly
                setupSitesList(getView(), true);
            }
        }
    };

    /**
     * Opens LuxeInfo with isVista false and slides it in from the right.
     */
    private View.OnClickListener luxeInfoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), LuxeInfo.class);
            intent.putExtra("isVista", false);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    };

    /**
     * Same as the Luxe listener but passes isVista true, so LuxeInfo gets the Vista flag.
     */
    private View.OnClickListener vistaLuxeInfoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), LuxeInfo.class);
            intent.putExtra("isVista", true);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    };

    /**
     * Opens PremiereInfo with no extras, using the same slide-in animation.
     */
    private View.OnClickListener premiereInfoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), PremiereInfo.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    };

    /**
     * The adapter row id is used as the site id. For a Vista site only a dialog is shown and
     * nothing is made primary. For other sites the Premiere and Luxe flags are stored, the site is
     * made primary, and on success the activity closes.
     */
    private AdapterView.OnItemClickListener cinemaClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //noinspection UnnecessaryBoxing
            ELVILIAApplication.getInstance().setVistaCinema(ELVILIAApplication.getInstance().getSelectedCinemaIsVista(Integer.valueOf((int) id)));
            // The Vista flag was stored just above, before this branch, so it stays set even if
            // the user aborts the dialog.
            if (ELVILIAApplication.getInstance().getSelectedCinemaIsVista(Integer.valueOf((int) id))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final String storeUrl = getResources().getString(R.string.vista_dialog_store_url);
                builder.setTitle(R.string.vista_dialog_title);
                builder.setMessage(String.format(getResources().getString(R.string.vista_dialog_description),
                        ELVILIAApplication.getInstance().getSelectedCinemaName(Integer.valueOf((int) id))));
                builder.setCancelable(false);
                // Both buttons start with null listeners because getButton returns null until the
                // dialog is shown, so confirm is rewired in onShow. A rewired confirm button no
                // longer dismisses the dialog itself, while abort keeps the default dismiss.
                builder.setPositiveButton(R.string.vista_dialog_confirm, null);
                builder.setNegativeButton(R.string.vista_dialog_abort, null);
                final AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btnConfirm = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btnConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    String webStoreUrl = storeUrl.replaceAll("market://", "http://play.google.com/store/apps/");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webStoreUrl));
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                });
                alertDialog.show();
            } else {
                ELVILIAApplication.getInstance().setPremiereCinema(ELVILIAApplication.getInstance().getSelectedCinemaIsPremiere(Integer.valueOf((int) id)));
                ELVILIAApplication.getInstance().setLuxeCinema(ELVILIAApplication.getInstance().getSelectedCinemaIsLuxe(Integer.valueOf((int) id)));
                // The screen is left only when the primary cinema actually changed; on false the
                // user stays on the list.
                if (ELVILIAApplication.getInstance().changeCinemaPrimaryInDatabase((int) id)) {
                    // When launched with hasBackIntent, or with a filmId other than -1, the caller
                    // receives result code 1; otherwise MainActivity is started.
                    if (getActivity().getIntent().getBooleanExtra("hasBackIntent", false)
                            || getActivity().getIntent().getIntExtra("filmId", -1) != -1) {
                        getActivity().setResult(1);
                    } else {
                        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                    }
                    getActivity().finish();
                    // This animation runs opposite to the one used when opening info screens.
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }
        }
    };

    /**
     * Takes effect the next time onResume builds the link text; a click listener that is already
     * set also reads the field when clicked.
     */
    public void setLocationPermissionDenied(Boolean locationPermissionDenied) {
        this.locationPermissionDenied = locationPermissionDenied;
    }

    public Boolean isLocationPermissionDenied() {
        return locationPermissionDenied;
    }

    /**
     * These defaults hold until onCreate or setLocationPermissionDenied changes them.
     */
    private Boolean distanceModeEnabled = true;
    private Boolean locationPermissionDenied = false;

    /**
     * Always returns an empty array.
     */
    public String[] getResourcesToUpdate() {
        return new String[]{};
    }



}
