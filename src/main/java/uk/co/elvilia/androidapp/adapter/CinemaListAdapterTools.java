package uk.co.elvilia.androidapp.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;

/**
 * Fills one row of the cinema chooser list (layout choose_cinema_list_item): the section
 * header, the cinema's name, address and distance, and its favourite, luxe-info and
 * premiere-info buttons.
 */
public class CinemaListAdapterTools {

    /**
     * DISTANCE lists by distance, ALPHA by name; ALPHA_WITH_DISTANCE lists by name and still
     * shows the distances.
     */
    public enum CinemaListMode {
        DISTANCE, ALPHA, ALPHA_WITH_DISTANCE
    }

    public static final float METERS_PER_MILE = 1609.344f;
    public static final float METERS_PER_KM = 1000f;

    private final CinemaListMode mode;
    private final Constants.APP_LOCATION location;

    public CinemaListAdapterTools(CinemaListMode mode, Constants.APP_LOCATION location) {
        this.mode = mode;
        this.location = location;
    }

    private static class ViewHolder {
        TextView section;
        TextView name;
        TextView address;
        TextView distance;
        Button favourite;
        Button luxeInfo;
        Button premiereInfo;
    }

    /**
     * Keeps the row's views in its tag; a recycled row already has them.
     */
    public void initViewHolder(View rowView) {
        if (rowView.getTag() instanceof ViewHolder) {
            return;
        }
        ViewHolder holder = new ViewHolder();
        holder.section = (TextView) rowView.findViewById(R.id.choose_cinema_section);
        holder.name = (TextView) rowView.findViewById(R.id.choose_cinema_name);
        holder.address = (TextView) rowView.findViewById(R.id.choose_cinema_address);
        holder.distance = (TextView) rowView.findViewById(R.id.choose_cinema_distance);
        holder.favourite = (Button) rowView.findViewById(R.id.choose_cinema_favourite);
        holder.luxeInfo = (Button) rowView.findViewById(R.id.choose_cinema_luxe_info);
        holder.premiereInfo = (Button) rowView.findViewById(R.id.choose_cinema_premiere_info);
        rowView.setTag(holder);
    }

    public void bindView(View v, int siteId, String cinemaName, Float distance, String road, String postCode,
                         String sectionTitle, boolean isFavourite, View.OnClickListener favListener,
                         View.OnClickListener luxeInfoListener, View.OnClickListener premiereInfoListener) {
        ViewHolder holder = (ViewHolder) v.getTag();

        holder.section.setVisibility(sectionTitle == null ? View.GONE : View.VISIBLE);
        holder.section.setText(sectionTitle);
        holder.name.setText(cinemaName);
        holder.address.setText(road == null ? postCode : road + ", " + postCode);

        // Distances are stored in meters; the UK reads miles, Ireland kilometres.
        if (distance != null && mode != CinemaListMode.ALPHA) {
            boolean miles = location != Constants.APP_LOCATION.ire;
            float value = distance / (miles ? METERS_PER_MILE : METERS_PER_KM);
            holder.distance.setText(v.getContext().getString(miles ? R.string.choose_cinema_distance_miles
                    : R.string.choose_cinema_distance_km, String.format(Locale.ENGLISH, "%.1f", value)));
            holder.distance.setVisibility(View.VISIBLE);
        } else {
            holder.distance.setVisibility(View.GONE);
        }

        // The chooser's favourite listener reads the site id back from the tag.
        holder.favourite.setTag(Integer.valueOf(siteId));
        holder.favourite.setText(isFavourite ? R.string.choose_cinema_favourite_on : R.string.choose_cinema_favourite_off);
        holder.favourite.setSelected(isFavourite);
        holder.favourite.setOnClickListener(favListener);

        ELVILIAApplication app = ELVILIAApplication.getInstance();
        boolean luxe = app.getSelectedCinemaIsLuxe(siteId) || app.getSelectedCinemaIsVista(siteId);
        holder.luxeInfo.setVisibility(luxe ? View.VISIBLE : View.GONE);
        holder.luxeInfo.setOnClickListener(luxeInfoListener);
        holder.premiereInfo.setVisibility(app.getSelectedCinemaIsPremiere(siteId) ? View.VISIBLE : View.GONE);
        holder.premiereInfo.setOnClickListener(premiereInfoListener);
    }
}
