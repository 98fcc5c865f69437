/*
 * A content provider for the Offer table. Every call first matches the URI to the collection or to
 * one offer id, and an unknown URI throws IllegalArgumentException. For an item URI, the id
 * becomes the only selection and the caller's selection and arguments are ignored. Queries
 * register for change notification, and writes send a notification.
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

import uk.co.elvilia.androidapp.provider.OfferContent.OfferColumns;

/**
 * Serves the Offer table: the collection and single offers by id. An insert replaces the offer
 * with the same id.
 */
public class OfferContentProvider extends BaseContentProvider {

	private static final int OFFERS = 1;
	private static final int OFFER_ID = 2;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(OfferContent.AUTHORITY, "offers", OFFERS);
		// "#" matches only a numeric segment, so "offers/abc" is rejected as unknown.
		sUriMatcher.addURI(OfferContent.AUTHORITY, "offers/#", OFFER_ID);
	}

	private static final String ID_SELECTION = OfferColumns._ID + "=?";

	private DatabaseHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

	protected SQLiteDatabase getDatabase() {
		return dbHelper.getReadableDatabase();
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case OFFERS:
			return OfferColumns.CONTENT_TYPE;
		case OFFER_ID:
			return OfferColumns.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * The id of an item URI as selection argument, null for the collection URI.
	 */
	private String[] idArgs(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case OFFERS:
			return null;
		case OFFER_ID:
			// The second path segment is the id, so "offers/12" gives "12".
			return new String[] { uri.getPathSegments().get(1) };
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] idArgs = idArgs(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("Offer");
		Cursor c = qb.query(getDatabase(), projection, idArgs == null ? selection : ID_SELECTION,
				idArgs == null ? selectionArgs : idArgs, null, null, sortOrder);
		// The cursor watches the URI it was queried with, whether the collection or the item.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// This is called only to reject unknown URIs. The row's id comes from the values, not from
		// the URI.
		idArgs(uri);
		if (values == null) {
			throw new SQLException("Can't insert NULL row");
		}
		long rowId = insertOrUpdate(uri, values, getDatabase(), "Offer", OfferColumns._ID);
		// The returned URI and the notification use the rowId that insertOrUpdate gives back.
		Uri newUri = ContentUris.withAppendedId(OfferColumns.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] idArgs = idArgs(uri);
		int count = getDatabase().delete("Offer", idArgs == null ? selection : ID_SELECTION,
				idArgs == null ? selectionArgs : idArgs);
		// A delete or update that matches no row sends no notification.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(OfferColumns.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] idArgs = idArgs(uri);
		if (values == null) {
			throw new SQLException("Can't update NULL row");
		}
		int count = getDatabase().update("Offer", values, idArgs == null ? selection : ID_SELECTION,
				idArgs == null ? selectionArgs : idArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(OfferColumns.CONTENT_URI, null);
		}
		return count;
	}
}
