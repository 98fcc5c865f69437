/*
 * Feeds a fixed-header sectioned list with two sections, offers and films, held in a TreeMap keyed
 * by MyElviliaData.Type. Every section index is turned into a key by getSectionKeyByIndex, so item
 * lookup, ids, counts and header titles all share one ordering. getItemView shows an empty layout
 * when a section holds only a dummy entry, and otherwise inflates a fresh offer or film row. Film
 * rows have a swipe-revealed remove control. It clears the favourite in the database, removes the
 * entry from the shared film list, adds a dummy if that list is now empty and asks the list to
 * redraw.
 */
package uk.co.elvilia.androidapp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.custom.ImageViewWidget;
import uk.co.elvilia.androidapp.model.FilmListFilm;
import uk.co.elvilia.androidapp.model.MyElviliaData;
import uk.co.elvilia.androidapp.util.fixedheader.SectionBaseAdapter;

/**
 * Shows two fixed sections, offers and films, each backed by the list passed in. Section order
 * follows the natural order of MyElviliaData.Type, not the order of the constructor arguments.
 */
public class MyElviliaSectionAdapter extends SectionBaseAdapter {
    protected LayoutInflater mInflater;

    protected Context mContext;
    /**
     * Each key maps to the caller's own list object, so removals made by the film remove handler
     * also shrink the list the caller passed in.
     */
    protected TreeMap<MyElviliaData.Type, ArrayList<MyElviliaData>> sections;

    /**
     * Both lists must be non-null, because item counts and lookups call methods on them directly.
     */
    public MyElviliaSectionAdapter(Context pContext, ArrayList<MyElviliaData> pMyElviliaDataOffer, ArrayList<MyElviliaData> pMyElviliaDataFilm) {
        mContext = pContext;

        sections = new TreeMap<MyElviliaData.Type, ArrayList<MyElviliaData>>();
        sections.put(MyElviliaData.Type.offer, pMyElviliaDataOffer);
        sections.put(MyElviliaData.Type.film, pMyElviliaDataFilm);

        // This inflater comes from the constructor's context and is used for every row; section
        // headers instead take their inflater from the parent view's context.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns null only for a negative section or position. Otherwise the key is found by index
     * and the list is read directly, so a position past the end throws from ArrayList.get.
     * Example: section 1, position 0 gives the second key in enum order and that list's first
     * entry.
     */
    protected MyElviliaData getDataBySectionAtPosition(int section, int position){
        MyElviliaData myElviliaData = null;
        if(!(section < 0 || position < 0)){
            MyElviliaData.Type key = getSectionKeyByIndex(section);
            myElviliaData = sections.get(key).get(position);
        }
        return myElviliaData;
    }

    /**
     * Reads the dummy flag of the entry found at (section, position), so the indices must point at
     * an existing entry.
     */
    protected Boolean isDummyItem(int section, int position){
        return getDataBySectionAtPosition(section, position).isDummy();
    }

    @Override
    public Object getItem(int section, int position){
        return getDataBySectionAtPosition(section, position);
    }

    /**
     * The "_id" value has a different type in each section: an Integer for offers, and a
     * FilmListFilm for films, whose filmId becomes the id. Null data yields 0.
     */
    @Override
    public long getItemId(int section, int position) {
        MyElviliaData myElviliaData = getDataBySectionAtPosition(section, position);
        int itemId = 0;
        if(myElviliaData != null){
            switch(myElviliaData.type){
                case offer:
                    itemId = (Integer)myElviliaData.values.get("_id");
                    break;
                case film:
                    itemId = ((FilmListFilm)myElviliaData.values.get("_id")).filmId;
                    break;
            }
        }
        return itemId;
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int section) {
        MyElviliaData.Type key = getSectionKeyByIndex(section);
        return sections.get(key).size();
    }

    /**
     * Copies the keys into an array on every call, in ascending TreeMap order, so index 0 is the
     * lower Type. With both keys present only 0 and 1 are valid; any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    protected MyElviliaData.Type getSectionKeyByIndex(int index){
        return (MyElviliaData.Type)sections.keySet().toArray()[index];
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        MyElviliaData.Type type = getSectionKeyByIndex(section);

        // Only a section whose single entry is a dummy gets the empty layout. A dummy sitting
        // among other entries goes down the normal row path.
        if(getCachedNumberOfItemsInSection(section) == 1 && isDummyItem(section, position)){
            return getEmptyViewByType(type);
        }

        return getViewByType(type, section, position, convertView);
    }

    protected View getEmptyViewByType(MyElviliaData.Type type){
        View view = null;
        switch(type){
            case offer:
                view = mInflater.inflate(R.layout.list_my_elvilia_empty_item_offer, null);
                break;
            case film:
                view = mInflater.inflate(R.layout.list_my_elvilia_empty_item_film, null);
                break;

        }
        return view;
    }

    /**
     * convertView is only logged and never reused, so every call inflates a new row.
     */
    protected View getViewByType(MyElviliaData.Type type, int section, int position, View convertView){
        View view;

        Log.d("MyElviliaSectionAdapter", "getView " + position + " " + convertView + " type = " +type.name());
        MyElviliaData myElviliaData = getDataBySectionAtPosition(section, position);
        switch (type){
            case offer:
                view = getViewForOffer(myElviliaData);
                break;
            case film:
                Log.d("MyElviliaSectionAdapter", "creating view for film");
                view = getViewForFilm(myElviliaData);
                break;
            default:
                Log.e("MyElviliaSectionAdapter", "No View defined for type : "+type.name());
                view = null;
                break;
        }

        return view;
    }

    /**
     * An offer's values map supplies "title", "text", "_id" (an Integer) and "imageURL".
     */
    protected View getViewForOffer(MyElviliaData offerData){

        Log.d("MyElviliaSectionAdapter","creating view for offer");
        View view = mInflater.inflate(R.layout.list_my_elvilia_item_offer, null);
        Log.d("MyElviliaSectionAdapter", "Setting Title " + offerData.values.get("title").toString());
        String title = (String)offerData.values.get("title");
        TextView titleView = (TextView)view.findViewById(R.id.my_elvilia_offer_title);
        titleView.setText(title);

        String label = (String)offerData.values.get("text");
        TextView descriptionView = (TextView) view.findViewById(R.id.my_elvilia_offer_description);
        Log.d("MyElviliaSectionAdapter", "Setting desc " + label);
        descriptionView.setText(label);

        ImageViewWidget imageView = (ImageViewWidget)view.findViewById(R.id.my_elvilia_offer_image);
		int id = (Integer) offerData.values.get("_id");
        String imageUrl = (String)offerData.values.get("imageURL");

        Log.d("MyElviliaSectionAdapter", "Setting image " + imageUrl);
		// The image is keyed by the offer id as a string and loaded in banner format.
		imageView.load(id + "", imageUrl , ImageViewWidget.IMAGE_FORMAT_BANNER);


        return view;
    }

    protected View getViewForFilm(MyElviliaData filmData){
        // The film row layout's root is a SwipeLayout; PullOut mode slides the hidden bottom area
        // in beside the row.
        SwipeLayout sw_layout = (SwipeLayout)mInflater.inflate(R.layout.list_my_elvilia_item_film, null);
        sw_layout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // Held as final so the remove listener below can capture it and match entries by its
        // filmId.
        final FilmListFilm film = (FilmListFilm)filmData.values.get("_id");
        Log.d("MyElviliaSectionAdapter", "Setting Film Title " + film.filmText);
        String title = film.filmText;
        TextView titleView = (TextView) sw_layout.findViewById(R.id.my_elvilia_film_title);
        titleView.setText(title);

        String category = film.genreText;
        TextView categoryView = (TextView) sw_layout.findViewById(R.id.my_elvilia_film_description);
        categoryView.setText(category);

        ImageViewWidget imageView = (ImageViewWidget) sw_layout.findViewById(R.id.my_elvilia_film_image);
        Log.d("MyElviliaSectionAdapter", "Setting image " + film.posterUrl);
        imageView.load(Integer.toString(film.filmId), film.posterUrl , ImageViewWidget.IMAGE_FORMAT_BANNER);

        RatingBar rBar = (RatingBar) sw_layout.findViewById(R.id.my_elvilia_film_rating);
        rBar.setStepSize(0.5f);
        // halfrating counts half stars. For example, halfrating 7 gives 3.5, which the 0.5 step
        // size shows exactly.
        float myEstRating = (float) film.halfrating / 2.0f;
        rBar.setRating(myEstRating);

        ImageView certImage = (ImageView) sw_layout.findViewById(R.id.my_elvilia_film_cert);
        if (film.cert != null && !film.cert.isEmpty()) {
            int imageId = ELVILIAApplication.getInstance().certStringToImageResource(film.cert);
            certImage.setImageResource(imageId);
            certImage.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the certificate's space, so rows with and without a
            // certificate stay aligned.
            certImage.setVisibility(View.INVISIBLE);
        }


        // bottom_wrapper is the area revealed by swiping, and clicking it removes the film from
        // the favourites.
        View removeItem = sw_layout.findViewById(R.id.bottom_wrapper);
        removeItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Updates the database first, then the in-memory list that the adapter reads.
                ELVILIAApplication.getInstance().changeFilmFavouriteInDatabase(film.filmId, false);
                // Removes through the iterator so the list is not changed while looping, and stops
                // at the first entry whose filmId matches.
                Iterator<MyElviliaData> i = sections.get(MyElviliaData.Type.film).iterator();
                while (i.hasNext()) {
                    MyElviliaData data = i.next(); // must be called before you can call i.remove()
                    FilmListFilm myElviliaFilm = (FilmListFilm)data.values.get("_id");
                    if (myElviliaFilm.filmId.equals(film.filmId)) {
                        i.remove();
                        break;
                    }
                }
                // keep a placeholder entry so the empty film view is shown
                if (sections.get(MyElviliaData.Type.film).size() == 0) {
                    sections.get(MyElviliaData.Type.film).add(MyElviliaData.createDummy(MyElviliaData.Type.film));
                }
                // Makes the list ask again for counts and views, which now reflect the removal or
                // the placeholder.
                notifyDataSetChanged();
            }
        });

        return sw_layout;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        LinearLayout layout = null;
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater) parent.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflator.inflate(R.layout.list_my_elvilia_section_header, null);
        } else {
            // Reuses the recycled view on the assumption that it is an inflated header
            // LinearLayout.
            layout = (LinearLayout) convertView;
        }

        String header = this.getSectionHeaderTitle(section, parent.getContext());
        ((TextView) layout.findViewById(R.id.textItem)).setText(header);

        return layout;
    }


    /**
     * Maps the section's Type to a string resource; a type matching neither case gets an empty
     * title.
     */
    protected String getSectionHeaderTitle(int section, Context context){

        String headerText = "";
        MyElviliaData.Type type = getSectionKeyByIndex(section);

        switch (type){
            case offer:
                headerText = context.getString(R.string.my_elvilia_section_offer);
                break;
            case film:
                headerText = context.getString(R.string.my_elvilia_section_film);
                break;
        }
        return headerText;
    }

}
