/*
 * Shows the selected cinema: its name as title, tabbed child pages from a CinemaPagerAdapter, and
 * buttons to open the address in a maps app or choose another cinema. onCreateView loads the
 * site's row, picks a style and options menu by kind (Premiere, Vista, Luxe or plain), and stores
 * the map search text and coordinates for showAddress. With no valid selection, it opens the
 * cinema chooser instead. onViewCreated then wires the pager only if a cinema was found. The Vista
 * path shows a store dialog whose abort button reopens the chooser and finishes the activity.
 */
package uk.co.elvilia.androidapp.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.LuxeInfo;
import uk.co.elvilia.androidapp.adapter.CinemaPagerAdapter;

public class Cinema extends Base implements View.OnClickListener {
    protected static final String TAG = Cinema.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cinema, container, false);

        // A null or non-positive id counts as no selection and leads to the chooser branch below.
        Integer selectedCinemaId = ELVILIAApplication.getInstance().getSelectedCinema(getActivity());

        Log.d(TAG, "selectedCinemaId: " + selectedCinemaId);

        Cursor data = null;
        if (selectedCinemaId != null && selectedCinemaId.intValue() > 0) {
            data = ELVILIAApplication.getInstance().getCinemaDataCursor(selectedCinemaId.intValue());
        }

        // Columns are read only when the query returned rows; an empty result also goes to the
        // chooser.
        if (data != null && data.getCount() > 0) {
            mTitle = data.getString(data.getColumnIndex("name"));

            // Checks run in the order Premiere, Vista, Luxe, so a site with more than one flag
            // gets the first match.
            if (ELVILIAApplication.getInstance().getSelectedCinemaIsPremiere(selectedCinemaId)) {
                setHasOptionsMenu(true);
                rootView.findViewById(R.id.pager_title_strip).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccentDark));
            } else if (ELVILIAApplication.getInstance().getSelectedCinemaIsVista(selectedCinemaId)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                final String storeUrl = getResources().getString(R.string.vista_dialog_store_url);
                builder.setTitle(R.string.vista_dialog_title);
                builder.setMessage(String.format(getResources().getString(R.string.vista_dialog_description), ELVILIAApplication.getInstance().getSelectedCinemaName(selectedCinemaId)));
                // The dialog cannot be cancelled, so the user must choose confirm or abort.
                builder.setCancelable(false);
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
                        // Abort opens the chooser with hasBackIntent false and no filmId, so a
                        // successful row tap there starts MainActivity instead of returning a
                        // result.
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showCinemaSelection(false);
                                getActivity().finish();
                            }
                        });
                    }
                });
                alertDialog.show();
            } else if (ELVILIAApplication.getInstance().getSelectedCinemaIsLuxe(selectedCinemaId)) {
                setHasOptionsMenu(true);
                rootView.findViewById(R.id.pager_title_strip).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccentDark));
                // While getLuxeInfoDisplayed is false, LuxeInfo opens over this screen and the
                // root view is hidden. onPause makes the R.id.fragment_cinema view visible again.
                if (!ELVILIAApplication.getInstance().getLuxeInfoDisplayed()) {
                    Intent intent = new Intent(getContext(), LuxeInfo.class);
                    intent.putExtra("siteId", selectedCinemaId);
                    getContext().startActivity(intent);
                    rootView.setVisibility(View.GONE);
                }
            } else {
                setHasOptionsMenu(false);
            }

            ELVILIAApplication.getInstance().trackScreenView(getActivity(), "cinema " + mTitle);
            mShowActionBarDropDownIcon = true;

            String latitude = data.getString(data.getColumnIndex("latitude"));
            String longitude = data.getString(data.getColumnIndex("longitude"));
            String address = data.getString(data.getColumnIndex("siteAddress1"));
            String postCode = data.getString(data.getColumnIndex("postCode"));

            String searchTitle = mTitle;
            // Prefixes the brand so the maps search finds the venue, e.g. "Leicester Square"
            // becomes "ELVILIA Leicester Square".
            if (!searchTitle.toUpperCase().startsWith("ELVILIA")) {
                searchTitle = "ELVILIA " + searchTitle;
            }

            // Joins the prefixed title, post code and address, turning line breaks into commas.
            // For example, title T, post code P and address "A\nB" give "T, P, A, B".
            mMapsSearchString = searchTitle + ", " + postCode + ", " + address.replace("\n", ", ");
            // Coordinates as "latitude,longitude" text taken straight from the row; this becomes
            // the point in the geo: URI.
            mMapsLocation = latitude + "," + longitude;
            // Closed here because every needed value has already been copied out.
            data.close();

            ((Button) rootView.findViewById(R.id.btnAddress)).setOnClickListener(this);
            ((Button) rootView.findViewById(R.id.btnChangeCinema)).setOnClickListener(this);
        } else {
            if (data != null) {
                data.close();
            }
            // no valid cinema selected: open the cinema chooser
            uk.co.elvilia.androidapp.activity.Base activity = (uk.co.elvilia.androidapp.activity.Base) getActivity();
            // The cast requires the host to be the activity Base type.
            activity.startSlidingActivity(new Intent(activity, uk.co.elvilia.androidapp.activity.ChooseCinema.class));
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called only after setHasOptionsMenu(true), which happens for Premiere and Luxe sites.
        inflater.inflate(R.menu.main, menu);
    }

    public void onPause() {
        super.onPause();
        // Reverses the hiding done on the Luxe info path.
        View layout = getActivity().findViewById(R.id.fragment_cinema);
        if (layout.getVisibility() != View.VISIBLE) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // wire pager up
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);

        // mTitle is null when no cinema was found, since onCreateView runs before this: the
        // chooser is opening then, so the pager stays empty.
        if (mTitle == null) return;
        // Passes the title, the two tab labels and the "dd/MM" date pattern to the adapter; the
        // TabLayout then builds its tabs from the pager.
        pager.setAdapter(new CinemaPagerAdapter(this.getChildFragmentManager(), mTitle, getString(R.string.cinema_title_today), getString(R.string.cinema_title_advanced), "dd/MM"));
        ((TabLayout) view.findViewById(R.id.pager_title_strip)).setupWithViewPager(pager);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAddress:
                showAddress();
                break;
            case R.id.btnChangeCinema:
                showCinemaSelection(true);
                break;
            default:
                break;
        }
    }

    private void showAddress() {
        // Produces for example "geo:51.5,-0.1?q=" followed by the encoded search text, using the
        // two fields set in onCreateView.
        String mapsUrl = "geo:" + mMapsLocation + "?q=" + Uri.encode(mMapsSearchString);

        Log.i(TAG, "Maps URL:" + mapsUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
        try {
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } catch (Exception x) {
            Toast.makeText(getContext(), getResources().getText(R.string.default_error_missing_maps_app), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 10 goes to the activity's startActivityForResult, so the result is delivered to
     * the activity. With hasBackIntent true, ChooseCinema returns result 1 instead of starting
     * MainActivity.
     */
    private void showCinemaSelection(Boolean hasBackIntent) {
        Intent i = new Intent(getActivity(), uk.co.elvilia.androidapp.activity.ChooseCinema.class);
        i.putExtra("hasBackIntent", hasBackIntent);
        getActivity().startActivityForResult(i, 10);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Set only when a cinema was loaded, and the address button that uses them is wired in that
     * same branch.
     */
    private String mMapsSearchString;
    private String mMapsLocation;
}
