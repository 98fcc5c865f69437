/*
 * Lists films for one cinema site from a cursor whose rows are either films or sentinel rows
 * (banner, screen-info notice, screen-group header) marked by negative _id values. The constructor
 * loads two side tables before any row is drawn: play times from PerformanceHelper into dataMap,
 * and pre-built offer views into offersMap. Both are keyed by film id joined with the row's
 * premiere flag. newView picks a layout from getItemViewType and caches view references and column
 * indexes in a ViewHolder; bindView then fills the film fields and looks up play times and offers
 * under that same key. notifyDataSetChanged rebuilds both side tables after the base class
 * refreshes.
 */
package uk.co.elvilia.androidapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.LuxeInfo;
import uk.co.elvilia.androidapp.activity.PremiereInfo;
import uk.co.elvilia.androidapp.custom.ImageViewWidget;
import uk.co.elvilia.androidapp.custom.playtimes.PlayTimesWidget;
import uk.co.elvilia.androidapp.interfaces.FilmOfferClickHandler;
import uk.co.elvilia.androidapp.interfaces.ImageViewWidgetInterface;
import uk.co.elvilia.androidapp.interfaces.PlayTimesWidgetClickHandler;
import uk.co.elvilia.androidapp.model.FilmOfferImage;
import uk.co.elvilia.androidapp.model.data.PerformanceData;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;

public class FilmListCursorAdapter extends CursorAdapter {

    private static final String TAG = FilmListCursorAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    /**
     * Handed to each poster's trailer layer in bindView, and used only when the row has a trailer
     * URL.
     */
    private ImageViewWidgetInterface imageViewWidgetCallback;
    /**
     * Given to each play-times widget as it is created in newView.
     */
    private PlayTimesWidgetClickHandler playTimesClickHandler;
    /**
     * May be null; the offer toggle listener checks for null before calling it.
     */
    private FilmOfferClickHandler filmOfferClickHandler;

    /**
     * Play-time data per film, keyed by film id followed by "true" or "false" for the premiere
     * flag, for example "42true"; replaced wholesale by getPerformancesData and emptied by
     * onContentChanged.
     */
    private Map<String, LinkedHashMap<String, LinkedList<PerformanceData>>> dataMap = new HashMap<>();
    /**
     * Offer views built in getOffersData under the same key format as dataMap; the same View
     * objects are moved between rows in bindView rather than inflated again.
     */
    private Map<String, List<View>> offersMap = new HashMap<>();

    /**
     * Sent as the second where argument of the performance query.
     */
    private Long mDayTimestamp;
    /**
     * Chooses the single-day or the advanced performance query and, inverted, whether play-time
     * widgets show dates.
     */
    private final Boolean mOnlyForOneDay;
    /**
     * isLuxe and isPremiere are adapter-wide styling switches that newView and newOfferView unbox
     * directly, so they must not be null; isPremiere here is separate from the per-row premiere
     * flag read from the cursor.
     */
    private Boolean isLuxe;
    private Boolean isPremiere;
    /**
     * Sent as the first where argument of the performance query.
     */
    private int mSiteId;

    /**
     * Stores the settings, then loads play times and offers so both maps are ready before the
     * first bindView; getOffersData needs inflater and filmOfferClickHandler, so those assignments
     * must come first.
     */
    public FilmListCursorAdapter(Context context, Cursor c, int flags, ImageViewWidgetInterface imageViewWidgetCallback,
                                 PlayTimesWidgetClickHandler playTimesClickHandler, long dayTimestamp, Boolean onlyForOneDay,
                                 int siteId, FilmOfferClickHandler filmOfferClickHandler, Boolean isLuxe, Boolean isPremiere) {
        super(context, c, 0);

        this.inflater = LayoutInflater.from(context);
        this.imageViewWidgetCallback = imageViewWidgetCallback;
        this.playTimesClickHandler = playTimesClickHandler;
        this.mDayTimestamp = dayTimestamp;
        this.mOnlyForOneDay = onlyForOneDay;
        this.mSiteId = siteId;
        this.filmOfferClickHandler = filmOfferClickHandler;
        this.isLuxe = isLuxe;
        this.isPremiere = isPremiere;

        getPerformancesData();
        getOffersData();
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        // The row kind comes from the cursor's current row, which CursorAdapter has already moved
        // to this position before calling newView.
        int type = getItemViewType(cursor);
        ViewHolder holder = new ViewHolder();
        holder.type = type;
        View view;

        // Types 0 and 1 are ordinary and premiere film rows; they fill the same holder fields and
        // differ only in layout and colours.
        if (type == 0 || type == 1) {
            boolean isPremiere = type == 1;
            Log.d(TAG, "isPremiere: " + isPremiere);

            view = isPremiere ? inflater.inflate(R.layout.fragment_cinema_day_film_premiere, null) :
                    inflater.inflate(R.layout.fragment_cinema_day_film, null);
            holder.filmBox = view.findViewById(R.id.filmBox);
            holder.filmTitle = view.findViewById(R.id.filmTitle);
            holder.filmCertificate = view.findViewById(R.id.filmCert);
            holder.ratingBar = view.findViewById(R.id.filmRating);
            holder.filmPoster = view.findViewById(R.id.filmPoster);
            holder.filmBadge = view.findViewById(R.id.badge);
            holder.filmGenre = view.findViewById(R.id.filmGenre);
            holder.filmDescription = view.findViewById(R.id.filmDescription);
            holder.playTimesWidget = view.findViewById(R.id.playtimes);
            holder.playTimesWidget.setClickHandler(playTimesClickHandler);
            // Dates appear in the play-times widget only when the list is not restricted to one
            // day.
            holder.playTimesWidget.setShowDate(!mOnlyForOneDay);
            holder.playTimesDivider = view.findViewById(R.id.playtimesDivider);
            // The local isPremiere is the row's flag and this.isPremiere the adapter-wide one: a
            // premiere row gets the premiere background, other rows in a luxe or premiere listing
            // get the dark accent, and the rest get the secondary blue.
            holder.playTimesDivider.setBackgroundColor(ContextCompat.getColor(context,
                    isPremiere ? R.color.colorBackgroundPremiere : (isLuxe || this.isPremiere) ?
                            R.color.colorAccentDark : R.color.blueSecondary));
            holder.offersBox = view.findViewById(R.id.offersBox);
            holder.offers = view.findViewById(R.id.offers);

            /** Indexes right init for new view */
            holder.filmIdIndex = cursor.getColumnIndexOrThrow("_id");
            holder.filmTitleIndex = cursor.getColumnIndexOrThrow("title");
            holder.filmCertificateIndex = cursor.getColumnIndexOrThrow("certificate");
            holder.filmRatingIndex = cursor.getColumnIndexOrThrow("halfRating");
            // From here on, columns are looked up with getColumnIndex, which yields -1 instead of
            // throwing when a column is absent, unlike the four lookups above.
            holder.filmPosterIndex = cursor.getColumnIndex("posterUrl");
            holder.filmBadgeIndex = cursor.getColumnIndex("offerId");
            holder.filmTrailerIndex = cursor.getColumnIndex("trailerUrl");
            holder.filmGenreIndex = cursor.getColumnIndex("genre");
            holder.filmDescriptionIndex = cursor.getColumnIndex("descShort");
            holder.isPremiereIndex = cursor.getColumnIndex("isPremiere");
        } else if (type == -2) {
            // Premiere screen-info notice: its text is fixed HTML from resources and is set once
            // here, because bindView does nothing for this type; no holder fields are filled.
            view = inflater.inflate(R.layout.fragment_cinema_day_screen_info_premiere, null);
            TextView textView = view.findViewById(R.id.screen_info);

            String html = context.getString(R.string.ols_main_screen);
            // The two-argument fromHtml exists only from Android N; older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));

            } else {
                textView.setText(Html.fromHtml(html));
            }
        } else if (type == -3) {
            view = inflater.inflate(R.layout.fragment_cinema_day_screen_info, null);
            // Screen-group header rows reuse filmTitle and filmTitleIndex for the screen_info view
            // and the screenGroup column.
            holder.filmTitle = view.findViewById(R.id.screen_info);
            holder.filmTitleIndex = cursor.getColumnIndex("screenGroup");
        } else if (isLuxe) {
            /** Banner row (type -1) */
            view = inflater.inflate(R.layout.fragment_cinema_day_banner_luxe, null);
            // Every type not handled above, in practice -1, becomes a banner; tapping the logo
            // opens LuxeInfo with a slide transition, which requires context to be an Activity.
            ImageView imageView = view.findViewById(R.id.banner_logo);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, LuxeInfo.class);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        } else {
            /** Banner row (type -1) */
            view = inflater.inflate(R.layout.fragment_cinema_day_banner_premiere, null);
            // The non-luxe banner opens PremiereInfo in the same way.
            ImageView imageView = view.findViewById(R.id.banner_logo);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PremiereInfo.class);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }

        // Every view gets a holder, even banners whose holder carries only the type, because
        // bindView reads holder.type first.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder was attached in newView; rows of type -1 and -2 need no binding.
        ViewHolder holder = (ViewHolder) view.getTag();
        boolean isPremiere;

        if (holder.type == 0 || holder.type == 1) {
            final int filmId = cursor.getInt(holder.filmIdIndex);
            // The film id is kept on the box view's tag.
            holder.filmBox.setTag(filmId);


            Log.i(TAG, "cursor index: " + cursor.getPosition());
            Log.i(TAG, "title: " + cursor.getString(holder.filmTitleIndex));


            holder.filmTitle.setText(cursor.getString(holder.filmTitleIndex));

            String certString = cursor.getString(holder.filmCertificateIndex);

            // A null or empty certificate hides the icon with INVISIBLE, which keeps its space in
            // the layout.
            if (certString != null && !certString.isEmpty()) {
                int certReference =
                        ELVILIAApplication.getInstance().certStringToImageResource(certString);

                holder.filmCertificate.setImageResource(certReference);
                holder.filmCertificate.setVisibility(View.VISIBLE);
            } else {
                holder.filmCertificate.setVisibility(View.INVISIBLE);
            }

            // Half steps let the halved rating show half stars.
            holder.ratingBar.setStepSize(0.5f);

            /** Rating in DB is saved in format 8 (instead 4.0) */
            float rating = cursor.getInt(holder.filmRatingIndex);
            // Halving the stored value: a stored 7 becomes 3.5 stars.
            rating /= 2;
            holder.ratingBar.setRating(rating);

            // The poster image is loaded with the film id as its key.
            holder.filmPoster.load(String.valueOf(cursor.getInt(holder.filmIdIndex)), cursor.getString(holder.filmPosterIndex), ImageViewWidget.IMAGE_FORMAT_POSTER);

            // A positive offerId shows the badge; zero or less removes it from the layout with
            // GONE.
            if (cursor.getInt(holder.filmBadgeIndex) > 0) {
                holder.filmBadge.setVisibility(View.VISIBLE);
            } else {
                holder.filmBadge.setVisibility(View.GONE);
            }

            String trailerUrl = cursor.getString(holder.filmTrailerIndex);
            // The literal text "null" is treated like a missing trailer; removeTrailerLayer clears
            // any layer left from the row this view last showed.
            if (trailerUrl != null && !trailerUrl.equals("null")) {
                holder.filmPoster.setTrailerLayer(trailerUrl, imageViewWidgetCallback);
            } else {
                holder.filmPoster.removeTrailerLayer();
            }

            String genre = cursor.getString(holder.filmGenreIndex);
            // Genre is wrapped in the resource format string; a null, empty or "null" value only
            // hides the field.
            if (genre != null && !genre.isEmpty() && !genre.equalsIgnoreCase("null")) {
                holder.filmGenre.setText(String.format(mContext.getResources().getString(R.string.cinema_day_genre_prefix), genre));
                holder.filmGenre.setVisibility(View.VISIBLE);
            } else {
                holder.filmGenre.setVisibility(View.INVISIBLE);
            }

            holder.filmDescription.setText(cursor.getString(holder.filmDescriptionIndex));
            // The row's premiere flag, stored as 1 for true, picks the key under which play times
            // and offers are read.
            isPremiere = cursor.getInt(holder.isPremiereIndex) == 1;
            Log.i(TAG, "bindView isPremiere: " + isPremiere);

            /** Bind proper dataMap entries to playTimesWidget */
            holder.playTimesWidget.setDataMap(dataMap.get(String.valueOf(filmId) + isPremiere));

            /** Bind proper offers */
            holder.offers.removeAllViewsInLayout();
            // The key is the film id followed by true or false, so a premiere row for film 42
            // reads "42true", matching getOffersData; a film with no play-time entry passes null
            // to setDataMap above.
            String offersKey = String.valueOf(filmId) + isPremiere;
            // A missing or empty list hides the whole offers box.
            if (offersMap.get(offersKey) == null || offersMap.get(offersKey).isEmpty()) {
                holder.offersBox.setVisibility(View.GONE);
            } else {
                holder.offersBox.setVisibility(View.VISIBLE);

                if (offersMap.containsKey(offersKey)) {
                    for (View v : offersMap.get(offersKey)) {
                        // Offer views are cached and shared, and an Android view may have only one
                        // parent, so each is detached from the row it was last shown in before
                        // being added here; that parent is another row's offers LinearLayout.
                        ViewParent vp = v.getParent();
                        if (vp != null) {
                            ((LinearLayout) vp).removeView(v);
                        }
                        holder.offers.addView(v);
                    }
                }
            }

        } else if (holder.type == -3) {
            // The screen-group name is bolded by wrapping it in b tags before HTML parsing.
            String html = "<b>" + cursor.getString(holder.filmTitleIndex) + "</b>";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.filmTitle.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.filmTitle.setText(Html.fromHtml(html));
            }
        }
    }

    @Override
    public int getCount() {
        // Returns zero whenever the cursor is missing or marked invalid, instead of asking the
        // cursor.
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads the play-time map and the offers after the base class notifies, so rows bound
        // from then on see fresh performances and offers.
        super.notifyDataSetChanged();

        getPerformancesData();
        // offersMap is cleared because getOffersData only appends; without this, every refresh
        // would duplicate each film's offers.
        offersMap.clear();
        getOffersData();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Delegates to CursorAdapter, which moves the cursor to the position, calls newView when
        // there is no view to reuse, and then calls bindView.
        return super.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the shared cursor to the position and returns it, so the private overload
        // reads that row.
        return getItemViewType((Cursor) getItem(position));
    }

    private int getItemViewType(Cursor c) {
        // Negative ids mark sentinel rows and become the type directly: -1 banner, -2 premiere
        // screen info, -3 screen-group header. Any other id is a film, of type 1 if its isPremiere
        // column is 1 and otherwise 0.
        int filmId = c.getInt(c.getColumnIndexOrThrow("_id"));
        if (filmId == -1) {
            return -1;
        } else if (filmId == -2) {
            return -2;
        } else if (filmId == -3) {
            return -3;
        } else {
            boolean isPremiere = c.getInt(c.getColumnIndexOrThrow("isPremiere")) == 1;

            return isPremiere ? 1 : 0;
        }
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();

        // Only the play-time map is emptied here; it is filled again when notifyDataSetChanged
        // calls getPerformancesData.
        dataMap.clear();
    }

    private void getPerformancesData() {
        // The arguments are the site id and then the day timestamp, both as strings.
        String[] whereArguments = new String[2];
        whereArguments[0] = String.valueOf(mSiteId);
        whereArguments[1] = String.valueOf(mDayTimestamp);

        // One-day mode uses the per-day cinema query and otherwise the advanced one; either result
        // replaces dataMap rather than merging into it.
        if (mOnlyForOneDay) {
            dataMap = PerformanceHelper.getPerformancesDataCinema(PerformanceHelper.FILMS_BY_CINEMA_QUERY, whereArguments);
        } else {
            dataMap = PerformanceHelper.getPerformancesDataCinema(PerformanceHelper.FILMS_BY_CINEMA_ADVANCED_QUERY, whereArguments);
        }
    }

    private void getOffersData() {
        // Fetches only large-banner offer images, earliest expiry first, so each film's list keeps
        // that order as views are appended.
        Cursor cursor = mContext.getContentResolver().query(
                FilmContent.FilmOffers.CONTENT_URI_WITH_IMAGES, null, "format=?",
                new String[]{FilmOfferImage.LARGE_BANNER}, "validTo ASC");

        // A null or empty cursor leaves offersMap untouched.
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                int filmId = cursor.getInt(cursor.getColumnIndex("masterFilmId"));
                // Each offer row yields a standard view under, for example, "42false" for
                // masterFilmId 42.
                String key = filmId + "false";
                if (!offersMap.containsKey(key)) {
                    offersMap.put(key, new ArrayList<View>());
                }
                offersMap.get(key).add(newOfferView(cursor, false));


                // When the app is set for a premiere cinema, a second view with premiere styling
                // is built for the same offer and stored under "42true".
                if (ELVILIAApplication.getInstance().isPremiereCinema()) {
                    key = filmId + "true";
                    if (!offersMap.containsKey(key)) {
                        offersMap.put(key, new ArrayList<View>());
                    }
                    offersMap.get(key).add(newOfferView(cursor, true));
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed on both paths, after all views are built.
        if (cursor != null) {
            cursor.close();
        }
    }

    private View newOfferView(Cursor cursor, final boolean isPremiere) {
        // The offer id is captured for the toggle click callback.
        final int offerId = cursor.getInt(cursor.getColumnIndex("_id"));

        // Inflated without a parent; bindView attaches it to a row later.
        final View offerView = inflater.inflate(R.layout.film_list_offer_item, null);

        View toggleDetails = offerView.findViewById(R.id.film_offer_item_toggle_details);

        View paddingHeader = offerView.findViewById(R.id.paddingHeaderContainer);
        View headerCollapse = offerView.findViewById(R.id.collapseHeaderContainer);
        View buttonCollapse = offerView.findViewById(R.id.collapseButtonContainer);

        View divider = offerView.findViewById(R.id.divider);

        View collapseItem = offerView.findViewById(R.id.film_offer_collapse_item);

        TextView textTitle = offerView.findViewById(R.id.film_offer_item_title);
        textTitle.setText(cursor.getString(cursor.getColumnIndex("title")));
        TextView textTeaser = offerView.findViewById(R.id.film_offer_item_teaser);
        textTeaser.setText(cursor.getString(cursor.getColumnIndex("teaser")));
        TextView textBody = offerView.findViewById(R.id.film_offer_item_text);
        textBody.setText(cursor.getString(cursor.getColumnIndex("text")));
        TextView textLink = offerView.findViewById(R.id.link);
        TextView textTC = offerView.findViewById(R.id.textTermsAndConditions);
        TextView textValidTo = offerView.findViewById(R.id.film_offer_item_expiry);

        // A null validTo hides the expiry line; otherwise the value is read as milliseconds for
        // Date and printed after the quoted prefix, which the format treats as literal text.
        if (cursor.isNull(cursor.getColumnIndex("validTo"))) {
            textValidTo.setVisibility(View.GONE);
        } else {
            textValidTo.setVisibility(View.VISIBLE);
            long validTill = cursor.getLong(cursor.getColumnIndex("validTo"));
            SimpleDateFormat sdf = new SimpleDateFormat("'Expires on 'dd/MM/yyyy");
            Date dateExp = new Date(validTill);
            String dateValidTo = sdf.format(dateExp);
            textValidTo.setText(dateValidTo);
        }


        ImageViewWidget imageViewWidget = offerView.findViewById(R.id.film_offer_item_image);
        // The banner image is keyed by the offer id string.
        imageViewWidget.load(cursor.getString(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("url")),
                ImageViewWidget.IMAGE_FORMAT_BANNER);

        // A click on the toggle passes this whole offer view and its id to the handler, if one was
        // given.
        toggleDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filmOfferClickHandler != null) {
                    filmOfferClickHandler.itemFilmOfferClicked(offerView, offerId);
                }
            }
        });

        // Three colour schemes. A view for a premiere row gets white text on the dark accent with
        // the divider shown. In a premiere listing, a non-premiere view gets dark text on white
        // with no divider. Otherwise luxe matches that white scheme, and the rest use the primary
        // blue with white text.
        if (isPremiere) {
            paddingHeader.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundPremiere));
            headerCollapse.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccentDark));
            buttonCollapse.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccentDark));
            divider.setVisibility(View.VISIBLE);
            collapseItem.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorAccentDark));
            textTitle.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            textTeaser.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            textBody.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            textLink.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            textLink.setLinkTextColor(ContextCompat.getColor(mContext, R.color.white));
            textTC.setTextColor(ContextCompat.getColor(mContext, R.color.white));
            textValidTo.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        } else if (this.isPremiere) {
            headerCollapse.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            buttonCollapse.setBackgroundColor(ContextCompat.getColor(mContext, R.color.textColorDark));
            divider.setVisibility(View.GONE);
            collapseItem.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            textTitle.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDark));
            textTeaser.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDark));
            textBody.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDark));
            textLink.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDark));
            textLink.setLinkTextColor(ContextCompat.getColor(mContext, R.color.textColorDark));
            textTC.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDark));
            textValidTo.setTextColor(ContextCompat.getColor(mContext, R.color.textColorDark));
        } else {
            headerCollapse.setBackgroundColor(isLuxe ? ContextCompat.getColor(mContext, R.color.white) :
                    ContextCompat.getColor(mContext, R.color.bluePrimary));
            buttonCollapse.setBackgroundColor(isLuxe ? ContextCompat.getColor(mContext, R.color.textColorDark) :
                    ContextCompat.getColor(mContext, R.color.bluePrimary));
            divider.setVisibility(isLuxe ? View.GONE : View.VISIBLE);
            collapseItem.setBackgroundColor(isLuxe ? ContextCompat.getColor(mContext, R.color.white) :
                    ContextCompat.getColor(mContext, R.color.bluePrimary));
            textTitle.setTextColor(isLuxe ? ContextCompat.getColor(mContext, R.color.textColorDark) :
                    ContextCompat.getColor(mContext, R.color.white));
            textTeaser.setTextColor(isLuxe ? ContextCompat.getColor(mContext, R.color.textColorDark) :
                    ContextCompat.getColor(mContext, R.color.white));
            textBody.setTextColor(isLuxe ? ContextCompat.getColor(mContext, R.color.textColorDark) :
                    ContextCompat.getColor(mContext, R.color.white));
            textLink.setTextColor(isLuxe ? ContextCompat.getColor(mContext, R.color.textColorDark) :
                    ContextCompat.getColor(mContext, R.color.white));
            textLink.setLinkTextColor(isLuxe ? ContextCompat.getColor(mContext, R.color.textColorDark) :
                    ContextCompat.getColor(mContext, R.color.white));
            textTC.setTextColor(isLuxe ? ContextCompat.getColor(mContext, R.color.textColorDark) :
                    ContextCompat.getColor(mContext, R.color.white));
            textValidTo.setTextColor(isLuxe ? ContextCompat.getColor(mContext, R.color.textColorDark) :
                    ContextCompat.getColor(mContext, R.color.white));
        }

        return offerView;
    }

    /**
     * Per-row cache of child views and cursor column indexes, filled in newView so bindView avoids
     * findViewById and column lookups; film fields are set only for types 0 and 1, and type -3
     * uses just filmTitle and filmTitleIndex.
     */
    private static class ViewHolder {
        /**
         * The row kind from getItemViewType, checked first in bindView.
         */
        int type;
        LinearLayout filmBox;
        LinearLayout playTimesDivider;
        TextView filmTitle;
        ImageView filmCertificate;
        RatingBar ratingBar;
        ImageViewWidget filmPoster;
        TextView filmGenre;
        TextView filmBadge;
        TextView filmDescription;
        PlayTimesWidget playTimesWidget;
        LinearLayout offersBox;
        LinearLayout offers;

        /**
         * Column indexes are taken from the cursor present at newView time and reused for every
         * later bind of this view.
         */
        int filmIdIndex;
        int filmTitleIndex;
        int filmCertificateIndex;
        int filmRatingIndex;
        int filmPosterIndex;
        int filmBadgeIndex;
        int filmTrailerIndex;
        int filmGenreIndex;
        int filmDescriptionIndex;
        int isPremiereIndex;
    }
}
