package uk.co.elvilia.androidapp.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Class which handles access to the database and provides CRUD 
 * type services.
 *
 */
public class SalesBannerContentProvider extends BaseContentProvider {
    
	/**
	 * LOG TAG for debug
	 */
	protected static final String TAG = SalesBannerContentProvider.class.getSimpleName();
	/**
	 * Uri Constant for the Sales Banner table
	 */
	private static final int SALESBANNERS = 1;
    /**
     * Uri Constant for an item in the Sales Banner table
     */
	private static final int SALESBANNER_ID = 2;

    /**
     * Only the table Uri and the numeric item Uri are recognised; anything else matches NO_MATCH
     * and is rejected by each operation.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(SalesBannerContent.AUTHORITY, "salesbanners", SALESBANNERS);
        sUriMatcher.addURI(SalesBannerContent.AUTHORITY, "salesbanners/#", SALESBANNER_ID);
    }
    /**
     * Reference to the database  
     */
	private DatabaseHelper dbHelper;
    
	/**
	 * Default constructor
	 */
	public SalesBannerContentProvider() {
		
	}
	
	/**
	 * Constructor taking a Context, which is not used
	 * @param context Some class that implements the interface methods to access resources
	 */
	public SalesBannerContentProvider(final Context context) {
		
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(this.getContext());
		return true;
	}
	
	
	/**
	 * Returns a readable database from the helper
	 * @return Returns a reference to a request for a readable database 
	 */
	protected SQLiteDatabase getDatabase() {
		return dbHelper.getReadableDatabase();
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(final Uri uri) {
		String content_type;
		
        // The returned MIME type tells callers whether the Uri names a set of rows or a single
        // row.
        switch (sUriMatcher.match(uri)) {
        case SALESBANNERS:
        	content_type = SalesBannerContent.SalesBannerColumns.CONTENT_TYPE;
        	break;
        case SALESBANNER_ID:
        	content_type = SalesBannerContent.SalesBannerColumns.CONTENT_ITEM_TYPE;
        	break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }		
		return content_type;
	}
	
	
	/**
	 * Method to query the database
	 * 
	 * @param uri The Uri might include a filter definition for example 
	 * salesbanners/8 would return just the sales banner with the _id of 8
	 * @param projection The columns that are to be requested from the query
	 * @param selection An optional selection definition for the query
	 * @param selectionArgs An array of arguments to support a parameterised query
	 * @param sortOrder An ordering string suitable for SQL 
	 * @return Cursor The database cursor or search result 
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		
		String orderBy;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		final int uriType = sUriMatcher.match(uri);
		Cursor cursor = null;
		switch (uriType) {
		case SALESBANNERS:
		    qb.setTables("SalesBanners");
		    // The default ascending _id order applies only to the table Uri when no order is
		    // given.
		    if (TextUtils.isEmpty(sortOrder)) {
		        orderBy = SalesBannerContent.SalesBannerColumns.DEFAULT_SORT_ORDER;
		    } else {
		        orderBy = sortOrder;
		    }
		    break;
		case SALESBANNER_ID:
		    qb.setTables("SalesBanners");
		    qb.appendWhere(SalesBannerContent.SalesBannerColumns._ID + "=" + uri.getPathSegments().get(1));
			// A single-row lookup needs no ordering, so any caller sortOrder is dropped.
			orderBy = null;
		    break;
		default:
		    throw new IllegalArgumentException("Unknown URI " + uri);
		}
		try {
			// The path id is concatenated unbound into the WHERE clause; the "#" pattern limits it
			// to digits.
			cursor = qb.query(getDatabase(), projection, selection, selectionArgs, null, null,
		            orderBy);
		    cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} catch (final SQLiteException e) {
			Log.w(TAG, "Failed to access database: " + e.getMessage(), e);
		}
	    return cursor;
	}
	
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
	    int deleteCount = 0;
	    final int uriType = sUriMatcher.match(uri);
	    switch (uriType) {
	    case SALESBANNER_ID:
	    	String id = uri.getPathSegments().get(1);
	    	// Integer.valueOf throws NumberFormatException for a matched id too large for an int.
	    	final Integer idInt = Integer.valueOf(id);
	    	final String where = SalesBannerContent.SalesBannerColumns._ID + "= ?";
	    	final String[] args = {id};
	    	try {
	    		// The caller's selection is ignored; only the path id picks the row.
	    		deleteCount = getDatabase().delete("SalesBanners", where, args);
	    	    if (deleteCount > 0) {
		    		final Uri notification = ContentUris.withAppendedId(SalesBannerContent.SalesBannerColumns.CONTENT_URI, idInt);
		        	getContext().getContentResolver().notifyChange(notification, null);
	    	    }
	    	} catch (SQLiteException e) {
	        	Log.w(TAG, "Failed to access database: " + e.getMessage(), e);
	    	}
	    	break;
	    default:
	        throw new IllegalArgumentException("Unknown URI for delete " + uri);       
	    }
	    return deleteCount;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
	    int updateCount = 0;
	    final int uriType = sUriMatcher.match(uri);
	    switch (uriType) {
	    case SALESBANNER_ID:
	    	
			// A null values map is rejected before the database is opened.
			if (values == null) { throw new SQLException("Can't insert NULL row");	}
			String itemId = uri.getPathSegments().get(1);
			final Integer itemIdL = Integer.valueOf(itemId);
			try {
				updateCount = getDatabase().update("SalesBanners", values, SalesBannerContent.SalesBannerColumns._ID + "=" + itemIdL, null);
				if (updateCount > 0) {
					final Uri notification = ContentUris.withAppendedId(SalesBannerContent.SalesBannerColumns.CONTENT_URI, itemIdL);
					getContext().getContentResolver().notifyChange(notification, null);
				}
			} catch (SQLiteException e) {
		    	Log.w(TAG, "Failed to access database: " + e.getMessage(), e);
			}
			break;
	    default:
	        throw new IllegalArgumentException("Unknown URI for update " + uri);       
	    }
	    return updateCount;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		
	    long rowID = 0;
	    final int uriType = sUriMatcher.match(uri);
	    switch (uriType) {
	    case SALESBANNERS:
	    // Both the table and item Uris insert into the same table; the path id is not used for the
	    // insert.
	    case SALESBANNER_ID:
	    	
			if (values == null) { throw new SQLException("Can't insert NULL row");	}
			rowID = insertOrUpdate(uri, values, getDatabase(), "SalesBanners", SalesBannerContent.SalesBannerColumns._ID);
			break;
	    default:
	        throw new IllegalArgumentException("Unknown URI for insert " + uri);       
	    }
		// This notification is sent even when insertOrUpdate returns an unusual id, because no
		// check is made on rowID.
		final Uri notification = ContentUris.withAppendedId(SalesBannerContent.SalesBannerColumns.CONTENT_URI, rowID);
    	getContext().getContentResolver().notifyChange(notification, null);
	    return notification;
	}

	
}
