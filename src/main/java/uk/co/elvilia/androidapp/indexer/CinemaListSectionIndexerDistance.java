/*
 * Maps rows of a distance-sorted cinema cursor to letter-index sections. There is one "@" section
 * for rows with a favourite mark, one section per distance band, and a final section for longer or
 * unknown distances. getSectionForPosition reads a row's favourite and distance columns, then
 * moves the cursor back. getPositionForSection scans rows through that method until it reaches the
 * requested section.
 */
package uk.co.elvilia.androidapp.indexer;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.adapter.CinemaListAdapterTools;

/**
 * Section indexer for the cinema list sorted by distance. Section 0 holds the favourite (and
 * primary) cinemas; the others are distance bands in miles (UK) or kilometres (Ireland), the
 * last one also taking the cinemas without a distance.
 */
public class CinemaListSectionIndexerDistance implements SectionIndexer {

    /**
     * These are the upper bounds of the bands in display units. They must ascend, because the
     * first bound the distance is below wins.
     */
    private static final int[] BANDS = {1, 5, 10, 25, 50};

    private final Cursor cursor;
    private final int distanceColumnIndex;
    private final int favColumnIndex;
    /**
     * The distance column is divided by this value, so the column holds metres and the bands are
     * compared in miles or kilometres.
     */
    private final float metersPerUnit;
    private final String[] sections;

    public CinemaListSectionIndexerDistance(Context context, Cursor c, int distanceColumnIndex, int favColumnIndex,
                                            Constants.APP_LOCATION location) {
        this.cursor = c;
        this.distanceColumnIndex = distanceColumnIndex;
        this.favColumnIndex = favColumnIndex;
        boolean miles = location != Constants.APP_LOCATION.ire;
        this.metersPerUnit = miles ? CinemaListAdapterTools.METERS_PER_MILE : CinemaListAdapterTools.METERS_PER_KM;
        String unit = context.getString(miles ? R.string.choose_cinema_distance_miles : R.string.choose_cinema_distance_km, "");
        // The array holds the favourite section, one section per band and one overflow section.
        // With five bands it has seven entries, from "@" through "<1" up to "<50", then ">50".
        sections = new String[BANDS.length + 2];
        sections[0] = "@";
        for (int i = 0; i < BANDS.length; i++) {
            sections[i + 1] = "<" + BANDS[i] + unit;
        }
        sections[BANDS.length + 1] = ">" + BANDS[BANDS.length - 1] + unit;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        int count = cursor.getCount();
        for (int position = 0; position < count; position++) {
            // The scan returns the first row whose section is at or past the index, so a band with
            // no rows maps to the start of the next filled one. Each step moves the cursor, which
            // makes one call linear in the row count.
            if (getSectionForPosition(position) >= sectionIndex) {
                return position;
            }
        }
        // When no row reaches the section, the last row is returned, or 0 for an empty cursor.
        return count > 0 ? count - 1 : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The caller's row is restored in finally, so a lookup never changes which row the cursor
        // is on.
        int saved = cursor.getPosition();
        try {
            if (!cursor.moveToPosition(position)) {
                return 0;
            }
            // A negative column index means the cursor has no favourite column. Any non-null mark
            // puts the row in section 0, whatever its distance.
            if (favColumnIndex >= 0 && !cursor.isNull(favColumnIndex)) {
                return 0;
            }
            if (cursor.isNull(distanceColumnIndex)) {
                return BANDS.length + 1;
            }
            // For example, a distance of 7.2 units is first below 10, the bound at index 2, so the
            // row goes to section 3.
            float distance = cursor.getFloat(distanceColumnIndex) / metersPerUnit;
            for (int i = 0; i < BANDS.length; i++) {
                if (distance < BANDS[i]) {
                    return i + 1;
                }
            }
            // Distances of 50 units or more share the last section with rows that have no
            // distance.
            return BANDS.length + 1;
        } finally {
            cursor.moveToPosition(saved);
        }
    }
}
