/*
 * A content provider for the Site, SitePrimary and SiteFavourite tables. The match code of a URI
 * indexes TABLES and URIS, and an even code marks an item URI whose numeric id limits the rows.
 * Site queries left-join both mark tables, so a site without marks still appears. Every cursor
 * watches the Site URI, and every write notifies it, so views of sites refresh when a mark
 * changes.
 */
package uk.co.elvilia.androidapp.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import uk.co.elvilia.androidapp.provider.SiteContent.SiteColumns;
import uk.co.elvilia.androidapp.provider.SiteContent.SiteFavouriteColumns;
import uk.co.elvilia.androidapp.provider.SiteContent.SitePrimaryColumns;

/**
 * Serves the cinemas (Site) joined with their primary and favourite marks, and the tables of
 * those marks. Every write notifies the Site URI, whose lists show the marks.
 */
public class SiteContentProvider extends BaseContentProvider {

	private static final int SITES = 1;
	private static final int SITE_ID = 2;
	private static final int SITE_PRIMARY = 3;
	private static final int SITE_PRIMARY_ID = 4;
	private static final int SITE_FAVOURITES = 5;
	private static final int SITE_FAVOURITE_ID = 6;

	/**
	 * Table and collection URI by match code; the even codes are the item URIs.
	 */
	private static final String[] TABLES = { null, "Site", "Site", "SitePrimary", "SitePrimary", "SiteFavourite", "SiteFavourite" };
	/**
	 * Indexed like TABLES; insert uses it to build the returned URI.
	 */
	private static final Uri[] URIS = { null, SiteColumns.CONTENT_URI, SiteColumns.CONTENT_URI, SitePrimaryColumns.CONTENT_URI,
			SitePrimaryColumns.CONTENT_URI, SiteFavouriteColumns.CONTENT_URI, SiteFavouriteColumns.CONTENT_URI };

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(SiteContent.AUTHORITY, "sites", SITES);
		sUriMatcher.addURI(SiteContent.AUTHORITY, "sites/#", SITE_ID);
		sUriMatcher.addURI(SiteContent.AUTHORITY, "siteprimary", SITE_PRIMARY);
		sUriMatcher.addURI(SiteContent.AUTHORITY, "siteprimary/#", SITE_PRIMARY_ID);
		sUriMatcher.addURI(SiteContent.AUTHORITY, "sitefavourites", SITE_FAVOURITES);
		sUriMatcher.addURI(SiteContent.AUTHORITY, "sitefavourites/#", SITE_FAVOURITE_ID);
	}

	/**
	 * Columns of a Site query with a null projection
	 */
	private static final String[] SITE_PROJECTION = { "Site.*", "SitePrimary._id AS " + SiteColumns.PRI_ID,
			"SiteFavourite._id AS " + SiteColumns.FAV_ID };

	private DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	protected SQLiteDatabase getDatabase() {
		return dbHelper.getReadableDatabase();
	}

	private int match(Uri uri) {
		int uriType = sUriMatcher.match(uri);
		// Unknown URIs fail here, before any table lookup by code.
		if (uriType == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return uriType;
	}

	@Override
	public String getType(Uri uri) {
		// Only the Site URIs have a type. Primary and favourite URIs pass match but throw here.
		switch (match(uri)) {
		case SITES:
			return SiteColumns.CONTENT_TYPE;
		case SITE_ID:
			return SiteColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uriType = match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		if (uriType == SITES || uriType == SITE_ID) {
			// All three tables have an _id column, which is why the projection and the item filter
			// qualify it with a table name.
			qb.setTables("Site LEFT JOIN SitePrimary ON (Site._id=SitePrimary._id)"
					+ " LEFT JOIN SiteFavourite ON (Site._id=SiteFavourite._id)");
			if (projection == null) {
				projection = SITE_PROJECTION;
			}
		} else {
			qb.setTables(TABLES[uriType]);
		}
		if (uriType % 2 == 0) {
			// The id filter is ANDed with the caller's selection. For "sites/7" the condition is
			// "Site._id=7", and "#" in the matcher keeps the segment numeric.
			qb.appendWhere(TABLES[uriType] + "._id=" + uri.getPathSegments().get(1));
		}
		Cursor c = qb.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// The watched URI is always the Site URI, the same one notifySites signals, even for
		// primary and favourite queries.
		c.setNotificationUri(getContext().getContentResolver(), SiteColumns.CONTENT_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = match(uri);
		if (values == null) {
			throw new SQLException("Can't insert NULL row");
		}
		// Writes to the table for the code. Inserting on an item URI uses the same table as the
		// collection.
		long rowId = insertOrUpdate(uri, values, getDatabase(), TABLES[uriType], SiteColumns._ID);
		notifySites();
		// A negative rowId means no row was written, so null is returned, but the notification has
		// already been sent.
		return rowId < 0 ? null : ContentUris.withAppendedId(URIS[uriType], rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = match(uri);
		// For an item URI the id replaces the caller's selection, so "sitefavourites/7" deletes
		// only the favourite mark of site 7.
		if (uriType % 2 == 0) {
			selection = SiteColumns._ID + "=?";
			selectionArgs = new String[] { uri.getPathSegments().get(1) };
		}
		int count = getDatabase().delete(TABLES[uriType], selection, selectionArgs);
		if (count > 0) {
			notifySites();
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = match(uri);
		if (values == null) {
			throw new SQLException("Can't update NULL row");
		}
		// As in delete, an item URI limits the update to the row with that id.
		if (uriType % 2 == 0) {
			selection = SiteColumns._ID + "=?";
			selectionArgs = new String[] { uri.getPathSegments().get(1) };
		}
		int count = getDatabase().update(TABLES[uriType], values, selection, selectionArgs);
		if (count > 0) {
			notifySites();
		}
		return count;
	}

	private void notifySites() {
		// A single notification on the Site URI covers all three tables.
		getContext().getContentResolver().notifyChange(SiteColumns.CONTENT_URI, null);
	}

}
