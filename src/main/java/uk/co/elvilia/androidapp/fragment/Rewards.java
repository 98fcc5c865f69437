/*
 * Builds the loyalty rewards screen for a logged-in customer from the rewards data cached on the
 * application object. onCreate records a screen view. onCreateView sets the title and hands off to
 * setLoggedInView. That method inflates the layout, tints one shared forward-arrow icon, and fills
 * in the points balance and greeting. It also wires four buttons: three open the card, films and
 * transactions activities, and one opens a web view with points information. If no rewards data is
 * cached, it asks MainActivity to switch to the Members fragment and returns no view.
 */
package uk.co.elvilia.androidapp.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.activity.WebView;
import uk.co.elvilia.androidapp.activity.opc.MyCard;
import uk.co.elvilia.androidapp.activity.opc.MyFilms;
import uk.co.elvilia.androidapp.activity.opc.MyTransactions;

public class Rewards extends Base {

    /**
     * Kept as a field so setLoggedInView can read the cached rewards data without fetching the
     * application singleton again.
     */
    protected final ELVILIAApplication elviliaApplication = ELVILIAApplication.getInstance();
    protected final String TAG = Rewards.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "OPC main");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // mTitle is an inherited field; it is set before the view is built, even when
        // setLoggedInView returns no view.
        mTitle = getResources().getString(R.string.nav_drawer_actions_members);

        return setLoggedInView(inflater, container);
    }

    /**
     * Function to set the content view for the current customer being logged in
     */
    private View setLoggedInView(LayoutInflater inflater, ViewGroup container) {
        View opcMain;

        opcMain = inflater.inflate(R.layout.fragment_opc_rewards, container, false);

        Resources contentResources = getResources();
        int iconColor;
        Drawable nextIconDrawable;
        Drawable myCardDrawable;
        Drawable myFilmsDrawable;
        Drawable myTransactionsDrawable;
        Drawable mySpendDrawable;
        // On API 23 (M) and above, colours and drawables are resolved against the activity's
        // theme. Older versions only have the theme-less overloads, so both branches must load the
        // same six resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            iconColor = contentResources.getColor(R.color.colorPrimary, getActivity().getTheme());
            nextIconDrawable = contentResources.getDrawable(R.drawable.ic_arrow_forward_black_24dp, getActivity().getTheme());
            myCardDrawable = contentResources.getDrawable(R.drawable.opc_card, getActivity().getTheme());
            myFilmsDrawable = contentResources.getDrawable(R.drawable.opc_films, getActivity().getTheme());
            myTransactionsDrawable = contentResources.getDrawable(R.drawable.opc_transactions, getActivity().getTheme());
            mySpendDrawable = contentResources.getDrawable(R.drawable.opc_spend, getActivity().getTheme());
        } else {
            iconColor = contentResources.getColor(R.color.colorPrimary);
            nextIconDrawable = contentResources.getDrawable(R.drawable.ic_arrow_forward_black_24dp);
            myCardDrawable = contentResources.getDrawable(R.drawable.opc_card);
            myFilmsDrawable = contentResources.getDrawable(R.drawable.opc_films);
            myTransactionsDrawable = contentResources.getDrawable(R.drawable.opc_transactions);
            mySpendDrawable = contentResources.getDrawable(R.drawable.opc_spend);
        }
        // SRC_IN keeps the arrow's shape (its alpha) but paints it in the primary colour. The same
        // tinted drawable is then used as the right-hand icon on all four buttons.
        if (nextIconDrawable != null) {
            nextIconDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // The fully qualified name is needed because this fragment class is also called Rewards.
        uk.co.elvilia.androidapp.json.Rewards rewardsData = elviliaApplication.getCustomerDataRewards();
        // Without cached rewards data there is nothing to show. Control passes to the Members
        // fragment and onCreateView returns null, so this fragment has no view.
        if (rewardsData == null) {
            ((MainActivity)getActivity()).switchFragment(Members.class);
            return null;
        }

        TextView pointsTotalText = (TextView) opcMain.findViewById(R.id.rewardsTopPointsTotal);
        if (pointsTotalText != null) {
            // The points balance is passed as the format argument of the rewards_points string
            // resource. The greeting below follows the same pattern with the customer's first
            // name.
            pointsTotalText.setText(getString(R.string.rewards_points, rewardsData.getCustomerCardPointsBalance()));
        }

        Button myCardOpcButton = (Button) opcMain.findViewById(R.id.rewards_mycard_button);
        if (myCardOpcButton != null) {
            // If the arrow could not be loaded, the button's icons are left as the layout defines
            // them, and the left-hand card icon is not applied either.
            if (nextIconDrawable != null) {
                myCardOpcButton.setCompoundDrawablesWithIntrinsicBounds(myCardDrawable, null, nextIconDrawable, null);
            }
            myCardOpcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(v.getContext(), MyCard.class));
                    // overridePendingTransition is called right after startActivity. The new
                    // screen slides in from the right while this one slides out to the left; the
                    // other three buttons use the same pair.
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }

        Button myFilmsOpcButton = (Button) opcMain.findViewById(R.id.rewards_myfilms_button);
        if (myFilmsOpcButton != null) {
            if (nextIconDrawable != null) {
                myFilmsOpcButton.setCompoundDrawablesWithIntrinsicBounds(myFilmsDrawable, null, nextIconDrawable, null);
            }
            myFilmsOpcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(v.getContext(), MyFilms.class));
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }

        Button myTransactionsOpcButton = (Button) opcMain.findViewById(R.id.rewards_mytransactions_button);
        if (myTransactionsOpcButton != null) {
            if (nextIconDrawable != null) {
                myTransactionsOpcButton.setCompoundDrawablesWithIntrinsicBounds(myTransactionsDrawable, null, nextIconDrawable, null);
            }
            myTransactionsOpcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(v.getContext(), MyTransactions.class));
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }

        Button mySpendOpcButton = (Button) opcMain.findViewById(R.id.rewards_mypoints_button);
        if (mySpendOpcButton != null) {
            if (nextIconDrawable != null) {
                mySpendOpcButton.setCompoundDrawablesWithIntrinsicBounds(mySpendDrawable, null, nextIconDrawable, null);
            }
            mySpendOpcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Points information is not a native screen; it is a web page shown in the
                    // app's WebView activity.
                    Intent webIntent = new Intent(v.getContext(), WebView.class);
                    webIntent.putExtra("webviewTitle", getString(R.string.rewards_pointsinfo_text));
                    // The "%s" path template goes through Constants.formatLocationApiUrl, and the
                    // result is passed as the page address under the "webviewURL" extra.
                    webIntent.putExtra("webviewURL", Constants.formatLocationApiUrl("%s/webviews/points-info.html"));
                    startActivity(webIntent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }

        TextView rewardsTopHello = (TextView) opcMain.findViewById(R.id.rewardsTopHello);
        if (rewardsTopHello != null) {
            // The view is only returned after every optional widget has been filled. Any widget
            // missing from the layout is skipped, not treated as an error.
            rewardsTopHello.setText(getString(R.string.rewards_hello, rewardsData.getCustomerFirstName()));
        }

        return opcMain;
    }
}
