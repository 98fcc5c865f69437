package uk.co.elvilia.androidapp.activity.opc;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.adapter.RewardsTransactionsListAdapter;
import uk.co.elvilia.androidapp.json.Rewards;

/**
 * Shows the rewards transaction list with a points expiry header; only reachable with a stored
 * login and loaded rewards data.
 */
public class MyTransactions extends ElviliaPremiereClubBase {

    protected static final String TAG = MyTransactions.class.getSimpleName();

    protected Rewards data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewards_mytransactions);
        ELVILIAApplication.getInstance().trackScreenView(activity, "OPC tranactions");
        setupToolbar(R.string.rewards_mytransactions_title);
    }

    @Override
    public void onResume() {
        super.onResume();

        // get data from App
        data = ELVILIAApplication.getInstance().getCustomerDataRewards();

        // we do not have a login or we do not have data
        if (!ELVILIAApplication.getInstance().hasCustomerLoginInPrefs() || data == null) {
            // Leaves the screen when there is no login or no data; return stops building the table
            // with null data.
            onBackPressed();
            return;
        }

        // display transactions table
        buildTransactionTable(data);
    }

    /**
     * Inflates a fresh header each call; only the first one is added to the list.
     */
    protected void buildTransactionTable(Rewards rewards) {
        ListView lv = (ListView)findViewById(R.id.rewardsTransactions);
        View v = this.getLayoutInflater().inflate(R.layout.list_rewards_transaction_header, null, false);

        // set expiry date
        TextView text = (TextView)v.findViewById(R.id.expiryPointsDate);
        if (text != null) {
            String expiryDate = rewards.getCustomerCardExpiryDate();
            // Null or empty expiry values hide the field instead of showing a blank line; the same
            // rule applies to the points below.
            if (expiryDate == null || (expiryDate != null && expiryDate.length() <= 0)) {
                text.setText("");
                text.setVisibility(View.GONE);
            } else {
                text.setText(getString(R.string.rewards_mytransactions_expiry_points_date, expiryDate));
                text.setVisibility(View.VISIBLE);
            }
        }

        // set expiry points
        text = (TextView)v.findViewById(R.id.expiryPointsPoints);
        if (text != null) {
            String expiryPoints = rewards.getCustomerCardExpiryPoints();
            if (expiryPoints == null || (expiryPoints != null && expiryPoints.length() <= 0)) {
                text.setText("");
                text.setVisibility(View.GONE);
            } else {
                text.setText(expiryPoints);
                text.setVisibility(View.VISIBLE);
            }
        }

        // set expiry info
        text = (TextView)v.findViewById(R.id.expiryPointsInfo);
        if (text != null) {
            // Chooses the Ireland domain only for the ire location; every other location gets the
            // UK domain.
            Constants.APP_LOCATION appLocation = ELVILIAApplication.getInstance().getChoosenLocation();

            // set text with the site domain for the chosen location
            text.setText(getString(R.string.rewards_mytransactions_expiry_points_info, (appLocation.equals(Constants.APP_LOCATION.ire) ? "cinema-ireland.example" : "cinema-uk.example")));
        }

        // add header to list view, once
        if (lv.getHeaderViewsCount() == 0) lv.addHeaderView(v);

        // add adapter to content list with items
        if (rewards.transactions != null && lv != null) {
            lv.setAdapter(new RewardsTransactionsListAdapter(this, rewards.transactions));
        }
    }
}
