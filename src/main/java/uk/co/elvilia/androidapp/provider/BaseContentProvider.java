/*
 * Gives content providers a shared upsert helper keyed on a row id taken from the URI.
 */
package uk.co.elvilia.androidapp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class BaseContentProvider extends ContentProvider {

    protected Long insertOrUpdate(Uri uri, ContentValues values, SQLiteDatabase db, String table, String idCol) {
        Long id;
        if (uri.getPathSegments().size() > 1) {
            id = Long.valueOf(uri.getPathSegments().get(1));
            String selection = idCol+"= ?";
            String[] args = new String[] { id.toString() };

            Cursor c = db.query(table, new String[] {idCol}, selection, args, null, null, null);
            if (c.getCount() > 0)
                db.update(table, values, selection, args);
            else
                id = db.insert(table, idCol, values);
            c.close();
        } else {
            id = db.replace(table, idCol, values);
        }
        return id;
    }
}
