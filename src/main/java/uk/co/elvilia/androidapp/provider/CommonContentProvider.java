package uk.co.elvilia.androidapp.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

public class CommonContentProvider extends BaseContentProvider {

    // A UriMatcher instance
    private static final UriMatcher sUriMatcher;
    private DatabaseHelper dbHelper;

    static {
        // Codes 1 and 2 must stay equal to API_CALLS and API_CALL_ID below; "#" only matches
        // numeric ids.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(CommonContent.AUTHORITY, "apicalls", 1);
        sUriMatcher.addURI(CommonContent.AUTHORITY, "apicalls/#", 2);
    }

    private static final int API_CALLS = 1;

    private static final int API_CALL_ID = 2;

    public CommonContentProvider(Context context) {
    }

    public CommonContentProvider() {
    }

    @Override
    public boolean onCreate() {
        this.dbHelper = DatabaseHelper.getInstance(this.getContext());
        return true;
    }

    /**
     * Writes in this class also go through this; SQLiteOpenHelper normally returns the writable
     * database here when it can open one.
     */
    protected SQLiteDatabase getDatabase() {
        return this.dbHelper.getReadableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case API_CALLS:
                return CommonContent.ApiCallColumns.CONTENT_TYPE;

            case API_CALL_ID:
                return CommonContent.ApiCallColumns.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }


    /**
     * Caller selection and arguments are ANDed with the id condition for single-row URIs; no sort
     * order is applied.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case API_CALL_ID:
                // Adds the ID to the original query
                qb.appendWhere(CommonContent.ApiCallColumns._ID + "=" + uri.getPathSegments().get(1));

                qb.setTables("ApiCall");
                break;
            case API_CALLS:
                qb.setTables("ApiCall");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = this.getDatabase();
        // Logs selection arguments at debug level on every query.
        Log.d(CommonContentProvider.class.getSimpleName(), "QUERY URI:"+uri+" selectionArgs:"+Arrays.toString(selectionArgs));

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, null);
        // Register the contexts ContentResolver to be notified if
        // the cursor result set changes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.getDatabase();

        int count = 0;

        // Both URI forms share one path; an id segment only supplies a default selection.
        switch (sUriMatcher.match(uri)) {
            case API_CALLS:
            case API_CALL_ID:
                // Get the URI data
                final Uri contentUri = CommonContent.ApiCallColumns.CONTENT_URI;

                // Check for a row ID; without one, the given selection alone applies
                Integer rowId = -1;
                // A non-numeric id throws NumberFormatException before any delete.
                if (uri.getPathSegments().size() > 1) {
                    String id = uri.getPathSegments().get(1);
                    rowId = Integer.valueOf(id);

                    // Build the where statement if none was passed in
                    if (selection == null) {
                        selection = CommonContent.ApiCallColumns._ID + "= ?";
                    }

                    // No selection args were passed in, we'll have to create them
                    if (selectionArgs == null && id != null) {
                        selectionArgs = new String[] { id };
                    }
                }

                // Delete the rows
                count = db.delete("ApiCall", selection, selectionArgs);

                // We found a rowId, notify the listeners
                if (count > 0 && -1 != rowId) {
                    // Notify all listeners that the data has changed
                    final ContentResolver resolver = getContext().getContentResolver();
                    resolver.notifyChange(ContentUris.withAppendedId(contentUri, rowId), null);
                }
                break;

            default:
                throw new IllegalArgumentException("Can't delete, uri not supported: " + uri);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.getDatabase();

        // check uri type
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case API_CALLS:
            case API_CALL_ID:
                // Get the URI data
                final Uri contentUri = CommonContent.ApiCallColumns.CONTENT_URI;

                // Check the values passed in are good
                if (values == null) {
                    throw new SQLException("Can't insert NULL row");
                }

                // Check for a row ID; without one, the given selection alone applies
                Integer rowId = -1;
                if (uri.getPathSegments().size() > 1) {
                    // Parse the rowId
                    String idStr = uri.getPathSegments().get(1);
                    rowId = Integer.valueOf(idStr);
                    // Any caller selection and arguments are ignored; only the row id limits the
                    // update.
                    selection = CommonContent.ApiCallColumns._ID + "=" + rowId;
                    selectionArgs = null;
                }
                count = db.update("ApiCall", values, selection, selectionArgs);

                // We found a rowId, notify the listeners
                if (count > 0 && -1 != rowId) {
                    // Notify all listeners that the data has changed
                    final ContentResolver resolver = getContext().getContentResolver();
                    resolver.notifyChange(ContentUris.withAppendedId(contentUri, rowId), null);
                }
                break;

            default:
                throw new IllegalArgumentException("Can't update, uri not supported: " + uri);
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.getDatabase();

        // Check the uri, we can only insert to an ID or the whole collection
        int i = sUriMatcher.match(uri);
        // Both URI forms go through insertOrUpdate, so inserting an existing id updates it instead
        // of failing.
        if (i == API_CALLS || i == API_CALL_ID) {
            // Get the URI data
            final Uri contentUri = CommonContent.ApiCallColumns.CONTENT_URI;

            // Check the values passed in are good
            if (values == null) {
                throw new SQLException("Can't insert NULL row");
            }

            // Insert rows
            Long id = this.insertOrUpdate(uri, values, db, "ApiCall", CommonContent.ApiCallColumns._ID);
            // On a failed insert id is -1, and the returned and notified URI end in -1.
            final Uri newUri = ContentUris.withAppendedId(contentUri, id);

            // Notify all listeners that the data has changed
            final ContentResolver resolver = getContext().getContentResolver();
            // Listeners are notified even when nothing was written.
            resolver.notifyChange(newUri, null);

            return newUri;
        } else {
            throw new IllegalArgumentException("Can't insert, uri not supported: " + uri);
        }
    }

}
