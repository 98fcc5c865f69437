package uk.co.elvilia.androidapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.model.NavigationDrawerItem;

/**
 * Adapter for the navigation drawer list: one row with icon and title per drawer item.
 */
public class NavigationDrawerListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<NavigationDrawerItem> items;

    public NavigationDrawerListAdapter(Context context, ArrayList<NavigationDrawerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.navigation_drawer_list_row, parent, false);
        }
        NavigationDrawerItem item = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        // An icon id of -1 means the arrays had no icon for this row.
        if (item.getIconResId() > 0) {
            icon.setImageResource(item.getIconResId());
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
        return convertView;
    }
}
