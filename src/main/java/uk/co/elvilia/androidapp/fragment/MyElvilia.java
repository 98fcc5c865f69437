package uk.co.elvilia.androidapp.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.adapter.MyElviliaSectionAdapter;
import uk.co.elvilia.androidapp.model.FilmListFilm;
import uk.co.elvilia.androidapp.model.MyElviliaData;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.provider.OfferContent;
import uk.co.elvilia.androidapp.util.fixedheader.FixedHeaderListView;

/**
 * The MyElvilia Fragment displays the offers and my favourite films in a section adapter.
 * The sections are fixed and only the items (list rows) in the section can expand.
 */
public class MyElvilia extends Base {

    /**
     * Offers section first, index 0, then favourite films section, index 1. The listener below
     * depends on this order.
     */
    protected MyElviliaSectionAdapter myElviliaSectionAdapter;
    protected FixedHeaderListView listView;

    private int currentPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        ELVILIAApplication.getInstance().trackScreenView(getActivity(), "news");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_elvilia, container, false);

        listView = (FixedHeaderListView) view.findViewById(R.id.my_elvilia_listview);
        LinearLayout listHeader = (LinearLayout)inflater.inflate(R.layout.list_my_elvilia_header, null);
        listView.addHeaderView(listHeader);

        // Listener on items and section headers.
        // The offers are info texts, they do not have further logic.
        // Clicking on a favourite film opens the film info.
        listView.setOnItemClickListener(new FixedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                Log.d(TAG, "onItemClick - " + section + " - " + position + " - " + id);
                // An id of 0 marks a dummy placeholder row or a row with no data, so it gets no
                // action.
                if (id != 0) {
                    switch (section) {
                        case 0:
                            // offer
                            break;
                        case 1:
                            Log.d(TAG, "handling Film" + Long.toString(id));
                            startFilmInfoActivity((int)id);
                            break;
                        default:
                            Log.d(TAG, "unknown section");
                    }
                } else {
                    Log.d(TAG, "no data");
                }
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int section, long id) {
                Log.d(TAG, "onSectionClick - " + section);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // The title is set before super.onResume, so the base class can use it.
        mTitle = getResources().getString(R.string.nav_drawer_actions_myodeon);
        super.onResume();

        // The adapter is rebuilt from the database on every resume and swapped in, so a favourite
        // changed in a film's info shows on coming back.
        myElviliaSectionAdapter = new MyElviliaSectionAdapter(getContext(), readOfferData(), readFavouriteFilmData());
        listView.setAdapter(myElviliaSectionAdapter);
    }

    /**
     * Reads the offers database and fill offer objects for the section adapters offer section.
     * @return ArrayList<MyElviliaData> offerList
     */
    protected ArrayList<MyElviliaData> readOfferData() {
        ArrayList<MyElviliaData> offerData = new ArrayList<>();

        Cursor offersCursor = getActivity().getContentResolver().query(OfferContent.OfferColumns.CONTENT_URI, null, null, null, null);

        if (offersCursor != null) {
            Log.d(TAG, "Found " + offersCursor.getCount() + " offers");
            // An empty offers table adds one dummy row, so the section still has an item. A null
            // cursor leaves the section with no rows.
            if (offersCursor.moveToFirst()) {
                int id;
                String title;
                String text;
                String imageURL;
                while (!offersCursor.isAfterLast()) {
                    MyElviliaData offer = new MyElviliaData();
                    offer.type = MyElviliaData.Type.offer;
                    id = offersCursor.getInt(offersCursor.getColumnIndex("_id"));
                    offer.values.put("_id", id);
                    title = offersCursor.getString(offersCursor.getColumnIndex("title"));
                    offer.values.put("title", title);
                    text = offersCursor.getString(offersCursor.getColumnIndex("text"));
                    offer.values.put("text", text);
                    imageURL = offersCursor.getString(offersCursor.getColumnIndex("imageURL"));
                    offer.values.put("imageURL", imageURL);

                    offerData.add(offer);
                    offersCursor.moveToNext();
                }
            } else {
                offerData.add(MyElviliaData.createDummy(MyElviliaData.Type.offer));
            }
            offersCursor.close();
        } else {
            Log.e(TAG, "No Offers found");
        }
        return offerData;
    }

    /**
     * Reads the favourite films of the FilmContent database.
     * Fills a MyElviliaData object with a FilmListFilm object for title and poster displaying.
     * @return ArrayList<MyElviliaData> filmFavoritesList
     */
    protected ArrayList<MyElviliaData> readFavouriteFilmData() {
        ArrayList<MyElviliaData> favourites = new ArrayList<>();
        Cursor filmCursor = getActivity().getContentResolver().query(FilmContent.FilmColumns.CONTENT_URI, null, " favourite=1 ", null, "title ASC");
        Log.d(TAG, "Found " + filmCursor.getCount() + " favourite films");
        if (filmCursor.moveToFirst()) {
            while (!filmCursor.isAfterLast()) {
                MyElviliaData myElviliaDataObject = new MyElviliaData();
                myElviliaDataObject.type = MyElviliaData.Type.film;
                FilmListFilm favouriteFilm = new FilmListFilm(filmCursor);
                // The whole FilmListFilm object is stored under the "_id" key, not a plain id.
                myElviliaDataObject.values.put("_id", favouriteFilm);
                favourites.add(myElviliaDataObject);
                filmCursor.moveToNext();
            }
        } else {
            // With no favourites, one dummy film row keeps the section visible.
            favourites.add(MyElviliaData.createDummy(MyElviliaData.Type.film));
        }
        filmCursor.close();
        return favourites;
    }
}
