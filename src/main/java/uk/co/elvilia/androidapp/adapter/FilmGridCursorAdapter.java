package uk.co.elvilia.androidapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.custom.ImageViewWidget;

/**
 *  A Film Grid Adapter for the Film Grid Fragment whose data comes from a Cursor.
 */
public class FilmGridCursorAdapter extends CursorAdapter {

    protected static final String TAG = FilmGridCursorAdapter.class.getSimpleName();

    /**
     * Only attribute ids in this list get an icon; any other id in the cursor is skipped. Its size
     * also sets the starting capacity of the icon list.
     */
    protected static final List<Integer> attributeWhitelist = Arrays.asList(2, 17, 21); // numbers represent an enum of film attributes

    private LayoutInflater inflater;

    private Context mContext;

    /**
     * A container for all the Views associated with each film grid item.
     */
    private static class ViewHolder {
        TextView filmTitle;
        ImageView filmCertificate;
        RatingBar ratingBar;
        LinearLayout filmAttributesLayout;
        ImageViewWidget filmPoster;
        TextView filmBadge;

        // each view contains data from a specific column of the filmlist part of the database
        // these are indexes, obtained once from the cursor which each point to where the value is in the cursor data, for a particular field
        int filmTitleIndex;
        int filmCertificateIndex;
        int filmRatingIndex;
        int filmAttributesIndex;
        int filmIdIndex;
        int filmPosterIndex;
        int filmBadgeIndex;
    }

    public FilmGridCursorAdapter(Context context,
                                 Cursor cursor,
                                 int flags) {
        // The flags argument is not used. Passing 0 means no content observer is registered, so
        // new data appears only when a new cursor is supplied.
        super(context, cursor, 0);
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     *  Delegates to CursorAdapter.getView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);

    }

    /**
     *  Inflates one data item from the adapter view and returns it.  This is invoked if
     *  no previously used view can be found.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // inflate a new view and setup the view holder for future use
        View view = inflater.inflate(R.layout.grid_whatson_item, null);

        // Column indexes are looked up once per inflated view and stored in the holder, so
        // bindView does no column lookups.
        ViewHolder holder = new ViewHolder();
        holder.filmTitle = (TextView) view.findViewById(R.id.whats_on_film_title);
        holder.filmCertificate = (ImageView) view.findViewById(R.id.whats_on_film_cert);
        holder.ratingBar = (RatingBar) view.findViewById(R.id.whats_on_film_rating);
        holder.filmAttributesLayout = (LinearLayout) view.findViewById(R.id.whats_on_filmInfoAttributes);
        holder.filmPoster = (ImageViewWidget) view.findViewById(R.id.whats_on_film_poster);
        holder.filmBadge = (TextView) view.findViewById(R.id.badge);

        // get the column numbers for the data we are interested in
        holder.filmTitleIndex = cursor.getColumnIndexOrThrow("title");
        holder.filmCertificateIndex = cursor.getColumnIndexOrThrow("certificate");
        holder.filmRatingIndex = cursor.getColumnIndexOrThrow("halfRating");
        holder.filmAttributesIndex = cursor.getColumnIndexOrThrow("filmAttributes");
        holder.filmIdIndex = cursor.getColumnIndexOrThrow("_id");
        // getColumnIndex returns -1 instead of throwing when the column is absent, so these two
        // columns are optional, unlike the ones above.
        holder.filmPosterIndex = cursor.getColumnIndex("posterUrl");
        holder.filmBadgeIndex = cursor.getColumnIndex("offerId");

        view.setTag(holder);

        return view;
    }

    /**
     *  Binds the data of the cursor's current row to an existing view.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached as the tag in newView. This is only valid for views built by
        // that method.
        final ViewHolder holder = (ViewHolder) view.getTag();
        holder.filmTitle.setText(cursor.getString(holder.filmTitleIndex));

        String certificate = cursor.getString(holder.filmCertificateIndex);
        if (certificate != null && ! certificate.isEmpty()) {
            holder.filmCertificate.setImageResource(
                    ELVILIAApplication.getInstance().certStringToImageResource(certificate));
            holder.filmCertificate.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE still reserves the certificate's space, so the layout of grid items
            // without a certificate stays aligned with the others.
            holder.filmCertificate.setVisibility(View.INVISIBLE);
        }

        holder.ratingBar.setStepSize(0.5f);
        // halfRating counts half-stars, so it is halved into stars, e.g. 7 becomes 3.5; the 0.5
        // step size set above lets the bar show that half star.
        float rating = cursor.getInt(holder.filmRatingIndex) / 2f;
        holder.ratingBar.setRating(rating);

        if (! cursor.isNull(holder.filmAttributesIndex)) {
            String filmAttributesString = cursor.getString(holder.filmAttributesIndex);
            setAttributesDataInView(filmAttributesString, holder.filmAttributesLayout);
            Log.d(TAG, "Show Film Attributes");
            holder.filmAttributesLayout.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "HIDE Film Attributes");
            // The attributes area keeps its space when empty, so grid items stay the same height.
            holder.filmAttributesLayout.setVisibility(View.INVISIBLE);
        }

        // If there is an associated offer with the film, there will be a valid (non-zero) offerId associated with it
        if (holder.filmBadgeIndex != -1 && cursor.getInt(holder.filmBadgeIndex) > 0) {
            holder.filmBadge.setVisibility(View.VISIBLE);
        }
        else {
            // GONE removes the badge from the layout entirely when the offerId is zero or
            // negative, or the cursor has no offerId column.
            holder.filmBadge.setVisibility(View.GONE);
        }

        // call for the ImageViewWidget to use the image url string to set the image into the view
        holder.filmPoster.load(String.valueOf(cursor.getInt(holder.filmIdIndex)),
                holder.filmPosterIndex != -1 ? cursor.getString(holder.filmPosterIndex) : null,
                ImageViewWidget.IMAGE_FORMAT_POSTER);

    }

    protected void setAttributesDataInView(String filmAttributesString, LinearLayout attributesLayout) {
        // Views are recycled between rows, so icons added for an earlier film must be cleared
        // before this film's icons are added.
        attributesLayout.removeAllViews(); // Clear out any leftover values from another view
        if (filmAttributesString != null && filmAttributesString.trim().length() > 0) {

            // Before the layout has been measured this width is 0, so every icon gets a width of 0
            // and the row is divided by the weights alone.
            int totalWidth = attributesLayout.getMeasuredWidth();
            ArrayList<ImageView> attributeViews = new ArrayList<>(attributeWhitelist.size());
            for (String idString : filmAttributesString.split(",")) {
                // Tokens that are not plain digits, such as ones with surrounding spaces, are
                // skipped rather than parsed; so are empty ones, which isDigitsOnly lets through.
                if (!idString.isEmpty() && TextUtils.isDigitsOnly(idString)) {
                    ImageView child = new ImageView(mContext);
                    int id = Integer.parseInt(idString);

                    if (attributeWhitelist.contains(id)) {
                        int imageId = ELVILIAApplication.getInstance().attributeIdToImageResource(id);
                        // An id with no matching image resource adds no icon, so it leaves no
                        // empty slot in the row.
                        if (imageId > 0) {
                            child.setImageDrawable(ContextCompat.getDrawable(mContext, imageId));
                            attributeViews.add(child);
                        }
                    }
                }
            }

            if (attributeViews.size() > 0) {
                LinearLayout viewRow = buildAttributesViewRow(attributeViews, totalWidth);
                attributesLayout.addView(viewRow);
            }
        }
    }

    private LinearLayout buildAttributesViewRow(ArrayList<ImageView> attributeViews, int totalWidth) {
        // Integer division shares the width evenly, e.g. 300 px across 3 icons gives 100 px each.
        // The caller only calls this when there is at least one icon, so the divisor is never
        // zero.
        int itemWidth = totalWidth / attributeViews.size();
        int smallPadding = (int) mContext.getResources().getDimension(R.dimen.marginHalf);
        LinearLayout container = new LinearLayout(mContext);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(0, smallPadding, 0, smallPadding);
        container.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));

        // Each icon gets an equal share of the spare width, e.g. 3 icons each get a weight of 1/3.
        float weight = 1.0f / attributeViews.size();
        int index = 0;
        for (ImageView view : attributeViews) {
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.weight = weight;
            view.setLayoutParams(itemParams);
            view.setMaxWidth(itemWidth);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Padding goes only between icons, never before the first one, so the row starts flush
            // with its container.
            if (index > 0) {
                view.setPadding(smallPadding, 0, 0, 0);
            }
            container.addView(view);
            index++;
        }
        return container;
    }


    @Override
    public int getCount() {
        // Reports no items while the cursor is invalid or null, so the grid never reads from a
        // closed or missing cursor.
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }
}
