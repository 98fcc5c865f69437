package uk.co.elvilia.androidapp.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ContentProvider to manage access to the Performance database, 
 * providing basic CRUD operations.
 *
 */
public class PerformanceContentProvider extends BaseContentProvider {
	
	/**
	 * Uri Constant for the Performance Table
	 */
	private static final int PERFORMANCES = 3;
	/**
	 * Uri Constant for the Performance Attribute Table
	 */
	private static final int PERFORMANCE_ATTRIBUTES = 1;
	/**
	 * Uri Constant for an Item on the Performance Attribute Table
	 */
	private static final int PERFORMANCE_ATTRIBUTE_ID = 2;
	/**
	 * Uri Constant for the Performance Has Attributes Table
	 */
	private static final int PERFORMANCE_HAS_ATTRIBUTES = 5;
	/**
	 * Uri Constant for an Item on the Performance Has Attributes Table
	 */
	private static final int PERFORMANCE_HAS_ATTRIBUTE_ID = 6;
	/**
	 * Uri Constant for the Performance Has Film Attributes Table
	 */
	private static final int PERFORMANCE_HAS_FILM_ATTRIBUTES = 7;
	/**
	 * Uri Constant for an Item on the Performance Has Film Attributes Table
	 */
	private static final int PERFORMANCE_HAS_FILM_ATTRIBUTE_ID = 8;
	/**
	 * Uri Constant for an Item on the Performance Table
	 */
	private static final int PERFORMANCE_ID = 4;
	/**
	 * Uri matcher for validating supplied Uri's 
	 * and selecting the correct table and writing
	 * Uri for notification to resolveUri et. al.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	// the first parameter is the authority (no trailing slashes),
	// # matches a segment that must contain a numeric value.
	static {
	    // Codes are unique per path, and the "#" variants only match a numeric second segment, so
	    // later get(1) calls on an ID match always find a digit string.
	    sUriMatcher.addURI(PerformanceContent.AUTHORITY, "performanceattributes", PERFORMANCE_ATTRIBUTES);
	    sUriMatcher.addURI(PerformanceContent.AUTHORITY, "performanceattributes/#", PERFORMANCE_ATTRIBUTE_ID);
	    sUriMatcher.addURI(PerformanceContent.AUTHORITY, "performances", PERFORMANCES);
	    sUriMatcher.addURI(PerformanceContent.AUTHORITY, "performances/#", PERFORMANCE_ID);
	    sUriMatcher.addURI(PerformanceContent.AUTHORITY, "performancehasattributes", PERFORMANCE_HAS_ATTRIBUTES);
	    sUriMatcher.addURI(PerformanceContent.AUTHORITY, "performancehasattributes/#", PERFORMANCE_HAS_ATTRIBUTE_ID);
	    sUriMatcher.addURI(PerformanceContent.AUTHORITY, "performancehasfilmattributes", PERFORMANCE_HAS_FILM_ATTRIBUTES);
	    sUriMatcher.addURI(PerformanceContent.AUTHORITY, "performancehasfilmattributes/#", PERFORMANCE_HAS_FILM_ATTRIBUTE_ID);
	  }
	/**
	 * Helper object for getting a reference to the database 
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Default constructor
	 */
	public PerformanceContentProvider() {
		// stub to make the database setup
	}

	/**
	 * Constructor taking a Context, which is not used
	 * @param context Some class that implements the interface methods to access resources
	 */
	public PerformanceContentProvider(final Context context) {
		// stub, the context is not used
	}
	
	/**
	 * Standard ContentProvider method,
	 * creates/opens the database reference.
	 * 
	 * @return boolean status of the activity.
	 */
	@Override
	public boolean onCreate() {
		// The helper is fetched from a shared instance; the database itself is opened lazily on
		// each call.
		dbHelper = DatabaseHelper.getInstance(this.getContext());
		
		return true;
	}
	
	
	/**
	 * Returns a readable database from the helper; delete, update and insert use the writable one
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
		// The match result is discarded; every Uri, known or not, ends in the exception below.
		sUriMatcher.match(uri);
		// no content types are supported by this provider
		throw new IllegalArgumentException("Unknown URI " + uri);
	}
	
	/**
	 * Method to query the database
	 * 
	 * @param uri The Uri might include a filter definition for example 
	 * performanceattributes/8 would return just the value of the performance attribute with the _id of 8
	 * @param projection The columns that are to be requested from the query
	 * @param selection An optional selection definition for the query
	 * @param selectionArgs An array of arguments to support a parameterised query
	 * @param sortOrder An ordering string suitable for SQL
	 * @return Cursor The database cursor or search result 
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                       final String sortOrder) {
		
		SQLiteQueryBuilder qb  = new SQLiteQueryBuilder();
		
		switch (sUriMatcher.match(uri)) {
			case PERFORMANCE_ATTRIBUTES:
			    qb.setTables("PerformanceAttribute");
			    break;
			case PERFORMANCE_ATTRIBUTE_ID:
			    qb.setTables("PerformanceAttribute");
			    // The id segment is concatenated rather than bound; the matcher's "#" pattern is
			    // what restricts it to digits.
			    qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			    break;
			case PERFORMANCES:
			    qb.setTables("Performance");
			    break;
			case PERFORMANCE_ID:
			    qb.setTables("Performance");
			    qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			    break;	
			case PERFORMANCE_HAS_ATTRIBUTES:
			    // Only the whole table is queryable here; PERFORMANCE_HAS_ATTRIBUTE_ID and
			    // PERFORMANCE_HAS_FILM_ATTRIBUTE_ID fall to the default and throw.
			    qb.setTables("PerformanceHasAttribute");
			    break;
			case PERFORMANCE_HAS_FILM_ATTRIBUTES:
			    qb.setTables("PerformanceHasFilmAttribute");
			    break;
			default:
			    throw new IllegalArgumentException("Unknown URI " + uri);
			}
		
		final SQLiteDatabase db = getDatabase();
	    final Cursor activeCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	    // Observers registered on this exact Uri are told when a matching notifyChange arrives.
	    activeCursor.setNotificationUri(getContext().getContentResolver(), uri);
	    return activeCursor;
	}	
	
	/**
	 * Method to delete a record in the database
	 * 
	 * @param uri The Uri might delete a filter definition for example 
	 * performanceattributes/8 would delete just the value of the performance attribute with the _id of 8
	 * @param selection A selection for the database into different discrete sub-sets based on some data 
	 * at a conceptual table level
	 * @param selectionArgs An array of values that are used in any parameterised queries that oculd be 
	 * used
	 * @return The number of records affected by the operation
	 */
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int uriType = sUriMatcher.match(uri);
		int rowsAffected = 0;
		
		final String tableName;
		final Uri notificationUri;
		
		switch (uriType) {
			// PERFORMANCE_ATTRIBUTES shares this branch but carries no id segment, so the caller's
			// selection picks its rows.
			case PERFORMANCE_ATTRIBUTES:
			case PERFORMANCE_ATTRIBUTE_ID:
				tableName = "PerformanceAttribute";
				notificationUri = PerformanceContent.PerformanceAttributeColumns.CONTENT_URI;
				break;
			// Only single-row deletes are accepted for these tables; the plain table Uris throw.
			case PERFORMANCE_ID:
				tableName = "Performance";
				notificationUri = PerformanceContent.PerformanceColumns.CONTENT_URI;			
				break;
			case PERFORMANCE_HAS_ATTRIBUTE_ID:
				tableName = "PerformanceHasAttribute";
				notificationUri = PerformanceContent.PerformanceHasAttributeColumns.CONTENT_URI;
				break;
			case PERFORMANCE_HAS_FILM_ATTRIBUTE_ID:
				tableName = "PerformanceHasFilmAttribute";
				notificationUri = PerformanceContent.PerformanceHasFilmAttributeColumns.CONTENT_URI;
				break;
		    default:
		    	throw new IllegalArgumentException("Can't delete, uri not supported: " + uri);
		}

		// With an id in the path, the caller's selection and selectionArgs are ignored and the row
		// is chosen only by that id; without one, the caller's selection applies.
		String where = selection;
		String[] args = selectionArgs;
		Long itemIdL = null;
		if (uri.getPathSegments().size() > 1) {
			final String itemId = uri.getPathSegments().get(1);
			itemIdL = Long.valueOf(itemId); // conversion to Long necessary for Uri request at the end of this method, bit unnecessary I admit
			// The id is bound as a parameter here, unlike the query and update paths.
			where = BaseColumns._ID + "= ?";
			args = new String[]{itemId};
		}
		
		rowsAffected = db.delete(tableName, where, args);

	    // No notification is sent when nothing was deleted, e.g. for an id that no longer exists,
	    // nor for a delete by the caller's selection.
	    if (rowsAffected > 0 && itemIdL != null) {
	    	// The notification Uri is rebuilt from the table's CONTENT_URI plus the id, e.g.
	    	// ".../performances" with id 8 gives ".../performances/8".
	    	final Uri notification = ContentUris.withAppendedId(notificationUri, itemIdL);
	    	getContext().getContentResolver().notifyChange(notification, null);
	    }
	    return rowsAffected;		
	}

	/**
	 * Method for updating a database record
	 * 
	 * @param uri The Uri which might be a datbase array selector
	 * @param values Values for update
	 * @param selection For selecting the records to update
	 * @param selectionArgs These are columns for using in the query
	 * @return Returns the number of affected rows
	 */
	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int uriType = sUriMatcher.match(uri);
		int rowsAffected = 0;
		
		final Uri notificationUri;
		
		switch (uriType) {
			// Only single performance attribute rows can be updated; every other Uri throws.
			case PERFORMANCE_ATTRIBUTE_ID:
				notificationUri = PerformanceContent.PerformanceAttributeColumns.CONTENT_URI;
				break;
		    default:
		    	throw new IllegalArgumentException("Can't delete, uri not supported: " + uri);
		}
	
		// The check runs after the Uri check, so an unsupported Uri with null values throws
		// IllegalArgumentException, not SQLException.
		if (values == null) { throw new SQLException("Can't insert NULL row");	}
		final String itemId = uri.getPathSegments().get(1);
		// Integer.valueOf throws NumberFormatException for ids beyond int range, even though the
		// matcher accepts them.
		final Integer itemIdL = Integer.valueOf(itemId); // conversion to Integer used for the Uri request at the end of this method
		
		// The selection arguments are ignored and the row is chosen by the path id alone.
		rowsAffected = db.update("PerformanceAttribute", values, "_id=" + itemIdL, null);

	    if (rowsAffected > 0) {
	    	final Uri notification = ContentUris.withAppendedId(notificationUri, itemIdL);
	    	getContext().getContentResolver().notifyChange(notification, null);
	    }
	    return rowsAffected;		
	}

	/** 
	 * Method to insert a record into the database
	 * 
	 * @param uri The Uri which might be a datbase array selector
	 * @param values Values for insert
	 * @return Returns a Uri for subsequent modifications
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		int uriType = sUriMatcher.match(uri);
	
		final String tableName;
		final Uri notificationUri;
		
		switch (uriType) {
			// Both table and item Uris insert into the same table; any id in the path is not used
			// to pick the row here.
			case PERFORMANCE_ATTRIBUTES:
			case PERFORMANCE_ATTRIBUTE_ID:
				tableName = "PerformanceAttribute";
				notificationUri = PerformanceContent.PerformanceAttributeColumns.CONTENT_URI;
				break;
			case PERFORMANCE_ID:
			case PERFORMANCES:
				tableName = "Performance";
				notificationUri = PerformanceContent.PerformanceColumns.CONTENT_URI;
				break;
			case PERFORMANCE_HAS_ATTRIBUTES:
			case PERFORMANCE_HAS_ATTRIBUTE_ID:
				tableName = "PerformanceHasAttribute";
				notificationUri = PerformanceContent.PerformanceHasAttributeColumns.CONTENT_URI;
				break;
			case PERFORMANCE_HAS_FILM_ATTRIBUTES:
			case PERFORMANCE_HAS_FILM_ATTRIBUTE_ID:
				tableName = "PerformanceHasFilmAttribute";
				notificationUri = PerformanceContent.PerformanceHasFilmAttributeColumns.CONTENT_URI;
				break;
		    default:
		    	throw new IllegalArgumentException("Can't delete, uri not supported: " + uri);
		}
	
		if (values == null) { throw new SQLException("Can't insert NULL row"); }
		
		// insertOrUpdate returns the row id appended to the notification Uri; a notification is
		// sent on every call, without a check of that id.
		final Uri notification = ContentUris.withAppendedId(notificationUri, insertOrUpdate(uri, values, db, tableName, BaseColumns._ID));
    	getContext().getContentResolver().notifyChange(notification, null);
	    return notification;
	}

}
