/*
 * Lets the user choose between the UK and Ireland app locations and passes the choice to the
 * hosting activity. onAttach casts the context to LocationSelectionListener and fails at once if
 * it does not implement it. onCreateView inflates two buttons, adds a tinted forward arrow to
 * each, and registers this fragment as their click handler. onClick maps the tapped button to a
 * Constants.APP_LOCATION value and calls the listener.
 */
package uk.co.elvilia.androidapp.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;

public class ChooseLocation extends Fragment implements View.OnClickListener {
    protected static final String TAG = ChooseLocation.class.getSimpleName();

    LocationSelectionListener mCallback;
    protected Button locationUk;
    protected Button locationIre;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Reports a "choose location" screen view each time the fragment is created.
        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "choose location");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        RelativeLayout rootView;

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_choose_location, container, false);
        locationUk = (Button) rootView.findViewById(R.id.location_uk);
        locationIre = (Button) rootView.findViewById(R.id.location_ire);

        Resources res = getResources();
        int primaryColor;
        Drawable iconForwardArrow;
        // The getColor overload that takes a theme needs API 23. Below that, the one-argument
        // forms are used for both the colour and the drawable.
        if (Build.VERSION.SDK_INT >= 23) {
            primaryColor = res.getColor(R.color.colorPrimary, getActivity().getTheme());
            iconForwardArrow = res.getDrawable(R.drawable.ic_arrow_forward_black_24dp, getActivity().getTheme());
        } else {
            primaryColor = res.getColor(R.color.colorPrimary);
            iconForwardArrow = res.getDrawable(R.drawable.ic_arrow_forward_black_24dp);
        }
        // The same tinted drawable object is set on both buttons, so a later change to its filter
        // shows on both.
        if (iconForwardArrow != null) {
            iconForwardArrow.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            locationUk.setCompoundDrawablesWithIntrinsicBounds(null, null, iconForwardArrow, null);
            locationIre.setCompoundDrawablesWithIntrinsicBounds(null, null, iconForwardArrow, null);
        }

        locationUk.setOnClickListener(this);
        locationIre.setOnClickListener(this);

        return rootView;
    }

    public void onClick(View v) {
        Log.d(TAG, "onClick -> " + v.getId());
        // Any id other than the two buttons is ignored.
        switch (v.getId()) {
            case R.id.location_uk:
                mCallback.onLocationSelected(Constants.APP_LOCATION.uk);
                break;
            case R.id.location_ire:
                mCallback.onLocationSelected(Constants.APP_LOCATION.ire);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // mCallback is assigned only here, so onClick relies on the fragment being attached.
            mCallback = (LocationSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement LocationSelectionListener");
        }
    }

    /**
     * Implemented by the hosting activity to receive the chosen location.
     */
    public interface LocationSelectionListener {
        void onLocationSelected(Constants.APP_LOCATION location);
    }
}
