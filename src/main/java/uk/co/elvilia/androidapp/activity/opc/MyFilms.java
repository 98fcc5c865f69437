/*
 * Shows the signed-in customer's films in a pinned-header list, grouped by reward category.
 * onCreate reads the cached Rewards data and passes it to getFilms. For each category, getFilms
 * turns the category's id list into a content-provider query with queryFilmIds, then appends the
 * rows with convertFilmsFromCursor. A category that yields no rows still gets one placeholder
 * entry, so its section can show. Tapping a row opens the film info screen for that film.
 */
package uk.co.elvilia.androidapp.activity.opc;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.adapter.SectionFilmAdapter;
import uk.co.elvilia.androidapp.json.Rewards;
import uk.co.elvilia.androidapp.model.FilmListMyFilm;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.util.fixedheader.FixedHeaderListView;

public class MyFilms extends ElviliaPremiereClubBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewards_myfilms);
        ELVILIAApplication.getInstance().trackScreenView(activity, "OPC my films");
        setupToolbar(R.string.rewards_myfilms_header);

        // get listview
        FixedHeaderListView lv = (FixedHeaderListView)findViewById(R.id.pinnedListView);
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout header = (LinearLayout)inflater.inflate(R.layout.list_rewards_myfilms_header, null);
        lv.addHeaderView(header);

        Rewards data = ELVILIAApplication.getInstance().getCustomerDataRewards();
        if (data != null) {
            Log.d(TAG, "filmsBookedAndRated" + data.getFilmsBookedAndRated().toString());
            Log.d(TAG, "filmsBookedAndNotRated" + data.getFilmsBookedAndNotRated().toString());
            Log.d(TAG, "otherRatedFilms" + data.getOtherRatedFilms().toString());
        }

        // When data is null, getFilms still returns one placeholder per category, so the list
        // shows every section header with nothing under it.
        lv.setAdapter(new SectionFilmAdapter(getFilms(data)));

        // setup empty view
        LinearLayout emptyView = (LinearLayout)inflater.inflate(R.layout.list_rewards_myfilms_empty_item, null);
        lv.setEmptyView(emptyView);

        lv.setOnItemClickListener(new FixedHeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id) {
                Log.d(TAG, "handling Film" + Long.toString(id));
                // The row id is the film's _id from the content provider, narrowed to int for the
                // film info screen; a placeholder row has id 0 and opens nothing.
                if (id != 0) startFilmInfoActivity((int) id);
            }

            @Override
            public void onSectionClick(AdapterView<?> adapterView, View view, int sectionId, long id) {
                Log.d(TAG, "onSectionClick - " +  sectionId);
            }
        });
    }

    /**
     * Builds the flat row list in the declaration order of FilmCategory, with each category's rows
     * kept together. The adapter depends on that grouping to form its sections.
     */
    protected List<FilmListMyFilm> getFilms(Rewards data) {
        ArrayList<FilmListMyFilm> arrayList = new ArrayList<FilmListMyFilm>();

        // no rewards data - fill with empty category entries
        if (data == null) {
            for (FilmListMyFilm.FilmCategory category : FilmListMyFilm.FilmCategory.values()) {
                arrayList.add(new FilmListMyFilm(category));
            }

            return arrayList;
        }

        // find films
        for (FilmListMyFilm.FilmCategory category : FilmListMyFilm.FilmCategory.values()) {
            // This stays null for any category the switch does not map, so that category is
            // skipped below.
            List<Integer> ids = null;

            // get list of IDs
            switch (category) {
                case bookedAndNotRated:
                    ids = data.getFilmsBookedAndNotRated();
                    break;
                case bookedAndRated:
                    ids = data.getFilmsBookedAndRated();
                    break;
                case otherRatedFilms:
                    ids = data.getOtherRatedFilms();
                    break;
                default:
                    break;
            }

            // no ids for this category
            if (ids == null) {
                // A null id list drops the category entirely. An empty list still gets a
                // placeholder, through the null cursor handled below.
                continue;
            }

            Cursor c = queryFilmIds(ids);
            // An empty list gives a null cursor here, which adds the category's placeholder.
            if (c != null) {
                Log.d(TAG, "Found " + c.getCount() + " films for category " + category);
                convertFilmsFromCursor(c, arrayList, category);
                Log.d(TAG, "New film count: " + arrayList.size());
                // The cursor is closed only after convertFilmsFromCursor has built an entry from
                // every row.
                c.close();
            } else {
                convertFilmsFromCursor(null, arrayList, category);
            }
        }

        return arrayList;
    }

    /**
     * Joins the ids with commas and selects the matching rows, sorted by title. The result
     * therefore follows title order, not the order of the ids. For example, [12, 7, 30] becomes
     * the selection " _id IN ( 12,7,30)". A null or empty list returns null without running a
     * query.
     */
    protected Cursor queryFilmIds(List<Integer> ids) {
        // no IDS to find
        if (ids == null || (ids != null && ids.isEmpty())) {
            return null;
        }

        String id_list = null;
        for (int id : ids) {
            if (id_list == null) {
                // first one
                id_list = String.valueOf(id);
            } else {
                // add followup
                id_list = id_list + "," + id;
            }
        }

        // find items from DB with IN Statement
        return getContentResolver().query(FilmContent.FilmColumns.CONTENT_URI, null, " _id IN ( "+ id_list +")", null, "title ASC");
    }

    /**
     * Appends one entry per cursor row, each tagged with the category, or a single placeholder
     * when there are none. It returns whether any real row was added, but getFilms ignores that
     * result.
     */
    protected boolean convertFilmsFromCursor(Cursor cursor, ArrayList<FilmListMyFilm> arrayList, FilmListMyFilm.FilmCategory category) {
        boolean hasItems = false;

        // moveToFirst returns false on an empty cursor. An empty cursor and a null cursor both end
        // in the placeholder branch.
        if (cursor != null && cursor.moveToFirst()) {
            while(!cursor.isAfterLast()) {
                // add cursor item to array
                arrayList.add(new FilmListMyFilm(cursor, category));
                cursor.moveToNext();
                hasItems = true;
            }
        }

        // add dummy entry for an empty category
        if (!hasItems) {
            // The placeholder is built from the category alone, so the section still appears even
            // when the category has no films.
            arrayList.add(new FilmListMyFilm(category));
        }

        return hasItems;
    }
}
