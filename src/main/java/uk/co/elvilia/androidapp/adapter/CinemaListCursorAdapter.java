/*
 * Backs a cinema list with a database cursor, groups its rows into labelled sections and answers
 * fast-scroll section queries. init scans every row once before any binding. For the first row of
 * each new section it records the section label against the cinema id, and it builds an index
 * string in which primary and favourite sections appear as "@". It then picks a distance-based or
 * alphabet-based section indexer and a CinemaListAdapterTools helper for the mode. bindView reads
 * each row's columns and passes them to that helper, together with the row's section label if the
 * row opens a section and the click listeners.
 */
package uk.co.elvilia.androidapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import java.util.SortedMap;
import java.util.TreeMap;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.indexer.CinemaListAlphabetIndexer;
import uk.co.elvilia.androidapp.indexer.CinemaListSectionIndexerDistance;

public class CinemaListCursorAdapter extends CursorAdapter implements SectionIndexer {

    protected static final String TAG = CinemaListCursorAdapter.class.getSimpleName();

    private View.OnClickListener favButtonClickListener;
    private View.OnClickListener luxeInfoButtonClickListener;
    private View.OnClickListener vistaLuxeInfoButtonClickListener;
    private View.OnClickListener premiereInfoButtonClickListener;

    private int idColIndex;
    private int nameColIndex;
    private int postCodeColIndex;
    private int favColIdx;
    private int addrColIndex;
    private int distColIndex;
    /**
     * Maps the cinema id of the row that starts a section to that section's label. Each label is
     * stored once, so only one row per label shows a header.
     */
    private SortedMap<Integer, String> sections = new TreeMap<>();

    private CinemaListAdapterTools tools;
    private SectionIndexer sectionIndexer;

    public CinemaListCursorAdapter(CinemaListAdapterTools.CinemaListMode mode, Context context, Cursor c,
            View.OnClickListener favButtonClickListener,
            View.OnClickListener luxeInfoListener,
            View.OnClickListener vistaLuxeInfoListener,
            View.OnClickListener premiereInfoListener) {
        super(context, c, 0);
        init(mode, context, c, favButtonClickListener, luxeInfoListener, vistaLuxeInfoListener,
                premiereInfoListener);
    }

    protected void init(CinemaListAdapterTools.CinemaListMode mode, Context context, Cursor c,
            View.OnClickListener favButtonClickListener,
            View.OnClickListener luxeInfoListener,
            View.OnClickListener vistaLuxeInfoListener,
            View.OnClickListener premiereInfoListener) {

        this.favButtonClickListener = favButtonClickListener;
        this.luxeInfoButtonClickListener = luxeInfoListener;
        this.vistaLuxeInfoButtonClickListener = vistaLuxeInfoListener;
        this.premiereInfoButtonClickListener = premiereInfoListener;

        nameColIndex = c.getColumnIndex("name");
        addrColIndex = c.getColumnIndex("siteAddress1");
        postCodeColIndex = c.getColumnIndex("postCode");
        distColIndex = c.getColumnIndex("distanceFromGPS");
        idColIndex = c.getColumnIndex("_id");
        int priIdIdx = c.getColumnIndex("priID");
        favColIdx = c.getColumnIndex("favID");

        // Saves the caller's cursor position and rewinds to before the first row so the loop
        // visits every row; the position is restored once the scan ends.
        int pos = c.getPosition();
        c.moveToPosition(-1);

        // primary and favourite sections are marked with "@" in the index string
        String indexString = "";
        
        while (c.moveToNext()) {

            int id = c.getInt(idColIndex);
            String cinemaName = c.getString(nameColIndex);
            String sectionName = null;
            boolean isFakeSection = false;

            // An id already recorded keeps its first label, so a repeated row never opens a second
            // section.
            if (sections.get(id) == null) {

                int primaryId = c.getInt(priIdIdx);

                // A row whose id equals its primary id or favourite id opens a special section.
                // Such a section is written to the index string as "@" rather than as its label.
                if (id == primaryId) {
                    // get primary section name
                    sectionName = context
                            .getString(R.string.choose_cinema_primary_section_name);
                    isFakeSection = true;
                } else if (id == c.getInt(favColIdx)) {
                    // get favourite section name
                    sectionName = context
                            .getString(R.string.choose_cinema_favourite_section_name);
                    isFakeSection = true;
                } else {
                    // In DISTANCE mode a plain row gets no label while no section is recorded yet,
                    // so the near-me header appears only after a primary or favourite section. In
                    // other modes the label is the upper-cased first character of the name, and an
                    // empty name gets none.
                    if (sections.size() > 0
                            || mode != CinemaListAdapterTools.CinemaListMode.DISTANCE) {
                        if (mode == CinemaListAdapterTools.CinemaListMode.DISTANCE) {
                            // get near me section name
                            sectionName = context
                                    .getString(R.string.choose_cinema_near_me_section_name);
                        } else {
                            if (cinemaName.length() > 0) {
                                sectionName = cinemaName.substring(0, 1).toUpperCase();
                            }
                        }
                    }
                }
                
                // Rejects a label already in use, so only the first row per letter starts a
                // section. For example, names "Apex", "Avon" and "Bury" give sections {Apex id:
                // "A", Bury id: "B"} and index string "AB", or "@AB" if a primary row came first.
                if (sectionName != null && !sections.values().contains(sectionName)) {
                    sections.put(id, sectionName);
                    if(isFakeSection) {
                        indexString += "@";
                    }
                    else {
                        indexString += sectionName;
                    }
                }
            }

        }

        c.moveToPosition(pos);

        // DISTANCE mode sections by distance from the chosen location. Every other mode uses the
        // alphabet indexer built from the index string gathered above.
        switch (mode) {

        case DISTANCE:
            sectionIndexer = new CinemaListSectionIndexerDistance(
                    context, c, distColIndex, favColIdx, ELVILIAApplication
                            .getInstance().getChoosenLocation());
            break;
        default:
            sectionIndexer = new CinemaListAlphabetIndexer(c, nameColIndex, priIdIdx, favColIdx, indexString);
            break;
        }

        this.tools = new CinemaListAdapterTools(mode, ELVILIAApplication
                .getInstance().getChoosenLocation());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        this.tools.initViewHolder(view);

        int id = cursor.getInt(idColIndex);
        
        Log.d(TAG, "bindView #" + id);

        String cinemaName = cursor.getString(nameColIndex);

        // A null distance column becomes null rather than 0, so the helper can tell an unknown
        // distance from a zero one.
        Float cinemaDistance;
        if (cursor.isNull(distColIndex)) {
            cinemaDistance = null;
        } else {
            cinemaDistance = cursor.getFloat(distColIndex);
        }

        String cinemasRoad = cursor.getString(addrColIndex);
        String cinemasPostcode = cursor.getString(postCodeColIndex);

        // Non-null only for a row recorded in init as the start of a section.
        String section = null;
        if (sections.get(id) != null) {
            section = sections.get(id);
        }

        // The row counts as a favourite when its own id equals the value in its favID column.
        boolean isFav = id == cursor.getInt(favColIdx);

        // The info button gets the Vista listener when the application reports this cinema as
        // Vista, and the standard luxe listener otherwise.
        this.tools.bindView(view, id, cinemaName, cinemaDistance,
                cinemasRoad, cinemasPostcode, section, isFav,
                this.favButtonClickListener,
                (ELVILIAApplication.getInstance().
                        getSelectedCinemaIsVista(id)) ?
                        this.vistaLuxeInfoButtonClickListener :
                        this.luxeInfoButtonClickListener,
                this.premiereInfoButtonClickListener);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Reads the id only when debug logging is enabled, so normal runs skip that cursor read.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            int id = cursor.getInt(idColIndex);
            Log.d(TAG, "newView " + id);
        }

        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.choose_cinema_list_item, parent, false);

        return v;
    }

    /**
     * The section queries here and below are delegated to the indexer chosen in init for the
     * list's mode.
     */
    @Override
    public Object[] getSections() {
        return this.sectionIndexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return this.sectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return this.sectionIndexer.getSectionForPosition(position);
    }

    /**
     * Positions the cursor on the requested row before binding, and fails loudly if the row does
     * not exist. A recycled view is rebound; otherwise a new one is inflated.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor c = getCursor();
        final View view;
        if (!c.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position "
                    + position);
        }
        if (convertView == null) {
            view = newView(mContext, mCursor, parent);
        } else {
            view = convertView;
        }
        bindView(view, mContext, mCursor);
        return view;
    }

}
