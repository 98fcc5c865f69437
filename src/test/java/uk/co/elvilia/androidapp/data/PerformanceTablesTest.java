/*
 * Checks that the performance attribute tables follow the caller's sort order and delete selection
 * through their collection URIs. Rows are built with FilmTablesTest.values, so every value is
 * inserted as text.
 */
package uk.co.elvilia.androidapp.data;

import static org.junit.Assert.assertEquals;
import static uk.co.elvilia.androidapp.data.FilmTablesTest.values;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceAttributeColumns;
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceHasAttributeColumns;

@RunWith(RobolectricTestRunner.class)
public class PerformanceTablesTest {

    @Test
    public void tableUrisSortAndDeleteByTheCallersArguments() {
        ContentResolver cr = ELVILIAApplication.getInstance().getContentResolver();
        cr.insert(PerformanceHasAttributeColumns.CONTENT_URI, values("_id", 8, "attributeId", "1", "sortOrder", 1));
        cr.insert(PerformanceHasAttributeColumns.CONTENT_URI, values("_id", 8, "attributeId", "5", "sortOrder", 0));
        // Attribute 5, inserted second with sortOrder 0, is expected first under
        // DEFAULT_SORT_ORDER, ahead of attribute 1, which has sortOrder 1.
        Cursor c = cr.query(PerformanceHasAttributeColumns.CONTENT_URI, new String[]{"attributeId"}, null, null,
                PerformanceHasAttributeColumns.DEFAULT_SORT_ORDER);
        c.moveToFirst();
        assertEquals("5", c.getString(0));
        c.close();

        cr.insert(PerformanceAttributeColumns.CONTENT_URI, values("_id", 1, "name", "Wheelchair access"));
        cr.insert(PerformanceAttributeColumns.CONTENT_URI, values("_id", 4, "name", "Recliner seats"));
        // Deleting with the selection removes only the row with _id 4 and leaves one attribute
        // row.
        assertEquals(1, cr.delete(PerformanceAttributeColumns.CONTENT_URI, "_id=?", new String[]{"4"}));
        c = cr.query(PerformanceAttributeColumns.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
