package uk.co.elvilia.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.json.Rewards;

/**
 * One row per rewards transaction: date, description and points.
 */
public class RewardsTransactionsListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Rewards.Transaction> transactions;

    public RewardsTransactionsListAdapter(Context context, List<Rewards.Transaction> transactions) {
        this.inflater = LayoutInflater.from(context);
        this.transactions = transactions;
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_rewards_transaction_item, parent, false);
        Rewards.Transaction transaction = transactions.get(position);
        ((TextView) view.findViewById(R.id.transactionDate)).setText(transaction.date);
        ((TextView) view.findViewById(R.id.transactionDescription)).setText(transaction.description);
        ((TextView) view.findViewById(R.id.transactionPoints)).setText(transaction.points);
        return view;
    }
}
