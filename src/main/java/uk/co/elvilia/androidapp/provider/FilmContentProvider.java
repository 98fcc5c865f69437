/*
 * Exposes the app's film data in SQLite through a content provider: a static UriMatcher turns each
 * path under one authority into an int code, and every operation switches on that code. query
 * picks a table or a LEFT JOIN per code, and can add a WHERE on the row id or a GROUP BY. delete,
 * update and insert share a second mapping from code to table name and content URI, and use that
 * URI to notify observers of the changed row. onCreate must run before any operation, because it
 * sets the helper that getDatabase reads.
 */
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
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

public class FilmContentProvider extends BaseContentProvider {

	// used for the UriMatcher

	private static final int FILMS = 1;
	private static final int FILM_ID = 2;

	/**
	 * Each table has a collection code and an item code for the same path with a numeric id
	 * segment; FILM_OFFERS_WITH_IMAGES is the only code with no item form.
	 */
	private static final int FILM_DETAILS = 3;
	private static final int FILM_DETAILS_ID = 4;

	private static final int FILM_ATTRIBUTES = 7;
	private static final int FILM_ATTRIBUTE_ID = 8;

  private static final int FILM_DETAILS_TIMESTAMPS = 9;
	private static final int FILM_DETAILS_TIMESTAMP_ID = 10;

	private static final int FILM_WHATS_ON = 11;
	private static final int FILM_WHATS_ON_ID = 12;

	private static final int FILM_HAS_SITE = 13;
	private static final int FILM_HAS_SITE_ID = 14;

	private static final int FILM_OFFERS = 15;
	private static final int FILM_OFFERS_ID = 16;

	private static final int FILM_OFFER_IMAGES = 17;
	private static final int FILM_OFFER_IMAGES_ID = 18;

	private static final int FILM_OFFERS_WITH_IMAGES = 19;

	/**
	 * A URI with any other authority matches no pattern, so every operation reaches its default
	 * branch and throws IllegalArgumentException.
	 */
	private static final String AUTHORITY = "uk.co.elvilia.androidapp.provider.FilmContent";

	/**
	 * Null until onCreate runs; getDatabase dereferences it for every query, delete, update and
	 * insert.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * NO_MATCH is the root code, so a path that fits no pattern below yields -1.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// paths for accessing data
		sUriMatcher.addURI(AUTHORITY, "films", FILMS);
		// The "#" wildcard matches only a numeric segment, so films/42 gives FILM_ID while
		// films/abc gives NO_MATCH.
		sUriMatcher.addURI(AUTHORITY, "films/#", FILM_ID);
		sUriMatcher.addURI(AUTHORITY, "filmdetails", FILM_DETAILS);
		sUriMatcher.addURI(AUTHORITY, "filmdetails/#",
				FILM_DETAILS_ID);
		sUriMatcher.addURI(AUTHORITY, "filmattributes",
				FILM_ATTRIBUTES);
		sUriMatcher.addURI(AUTHORITY, "filmattributes/#",
				FILM_ATTRIBUTE_ID);
		sUriMatcher.addURI(AUTHORITY, "whatsonfilm",
				FILM_WHATS_ON);
		sUriMatcher.addURI(AUTHORITY, "whatsonfilm/#",
				FILM_WHATS_ON_ID);
		sUriMatcher.addURI(AUTHORITY, "filmhassites",
				FILM_HAS_SITE);
		sUriMatcher.addURI(AUTHORITY, "filmhassites/#",
				FILM_HAS_SITE_ID);

		sUriMatcher.addURI(AUTHORITY, "filmoffers",
				FILM_OFFERS);
		sUriMatcher.addURI(AUTHORITY, "filmoffers/#",
				FILM_OFFERS_ID);
		sUriMatcher.addURI(AUTHORITY, "filmofferimages",
				FILM_OFFER_IMAGES);
		sUriMatcher.addURI(AUTHORITY, "filmofferimages/#",
				FILM_OFFER_IMAGES_ID);
        sUriMatcher.addURI(AUTHORITY, "filmofferswithimages",
    				FILM_OFFERS_WITH_IMAGES);
	}

	/**
	 * Neither constructor sets dbHelper; the Context argument of the second one is not used.
	 */
	public FilmContentProvider() {
	}

	public FilmContentProvider(Context context) {
	}



    @Override
	public boolean onCreate() {
		// Only looks up the helper and returns true; no database is opened until the first
		// operation calls getDatabase.
		dbHelper = DatabaseHelper.getInstance(getContext());
		return true;
	}

    /**
     * Every operation, including delete, update and insert, works on the database object this
     * returns.
     */
    protected SQLiteDatabase getDatabase(){
        return dbHelper.getReadableDatabase();
    }

    @Override
	public String getType(Uri uri) {
		// Only the film and film-details codes have MIME types; every other registered path, such
		// as filmoffers, throws here.
		switch (sUriMatcher.match(uri)) {
		case FILMS:
			return "vnd.android.cursor.dir/vnd.uk.co.elvilia.androidapp.film";
		case FILM_ID:
			return "vnd.android.cursor.item/vnd.uk.co.elvilia.androidapp.film";
		case FILM_DETAILS:
			return "vnd.android.cursor.dir/vnd.uk.co.elvilia.androidapp.filmdetails";
		case FILM_DETAILS_ID:
			return "vnd.android.cursor.item/vnd.uk.co.elvilia.androidapp.filmdetails";

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.d("FilmContentProvider", "Query URI:" + uri.toString());

		int uriType = sUriMatcher.match(uri);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// The caller's order applies to every URI; films and what's on fall back to their sortOrder.
		String orderBy = sortOrder;
		// Stays null for every code except what's on with a non-null selection.
		String groupBy = null;

		switch (uriType) {
		case FILMS:
			// TextUtils.isEmpty treats both null and "" as empty, so either one falls back to the
			// default order.
			if (TextUtils.isEmpty(sortOrder))
				orderBy = "sortOrder ASC";
			else
				orderBy = sortOrder;
			queryBuilder.setTables("Film");

			break;
		case FILM_ID:
			// For films/42, getPathSegments() is ["films","42"], so get(1) is "42" and the clause
			// is Film._ID=42.
			queryBuilder.appendWhere("Film" + "._ID" + "="
					+ uri.getPathSegments().get(1));
				// The LEFT JOIN keeps a film that has no WhatsOnFilms row and fills those columns
				// with null.
				queryBuilder.setTables("Film"
						+ " LEFT JOIN  "
						+ "WhatsOnFilms"
						+ " ON ("
						+ "Film"
						+ "._ID="
						+ "WhatsOnFilms"
						+ "." + "filmMasterID"
						+ ")" );
			break;
		case FILM_WHATS_ON:
			if (TextUtils.isEmpty(sortOrder))
				orderBy = "sortOrder ASC";
			else
				orderBy = sortOrder;
			// A null selection gets the bare Film table with no join or grouping.
			if(selection != null){
				// The current time in milliseconds is written into the join as a literal, so only
				// competition offers with validFrom <= now < validTo are joined; with now at 1000,
				// an offer valid from 900 to 1000 is left out.
				Long now = new Date().getTime();


				queryBuilder.setTables("Film"
						+ " LEFT JOIN  "
						+ "WhatsOnFilms"
						+ " ON ("
						+ "Film"
						+ "._ID="
						+ "WhatsOnFilms"
						+ "." + "filmMasterID"
						+ ")" + " LEFT JOIN  " + "FilmOffers"
						+ " ON ("
						+ "Film"
						+ "._ID="
						+ "FilmOffers"
						+ "." + "masterFilmId"
						+ " AND " +
						"FilmOffers" + "." + "type" +
						" = '" + "competition" + "'" +
						" AND " +
						"FilmOffers" + "." + "validFrom" +
						" <= "+ now.toString() +
						" AND " +
						"FilmOffers" + "." + "validTo" +
						" > "+ now.toString() +
						")"
				);

				// Without grouping, a film joined to two matching offers or two WhatsOnFilms rows
				// would come back as two rows; grouping by Film._ID yields one row per film.
				groupBy = "Film" + "._ID";
			}else{
				queryBuilder.setTables("Film");
			}


			break;
		case FILM_DETAILS:
			queryBuilder.setTables("FilmDetails");
			break;
		case FILM_DETAILS_ID:
			queryBuilder.setTables("FilmDetails");
			queryBuilder.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		case FILM_ATTRIBUTES:
			queryBuilder.setTables("FilmAttribute");
			break;
		case FILM_ATTRIBUTE_ID:
			queryBuilder.setTables("FilmAttribute");
			queryBuilder.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		case FILM_HAS_SITE:
			queryBuilder.setTables("FilmHasSite");
			break;
		case FILM_HAS_SITE_ID:
			queryBuilder.setTables("FilmHasSite");
			queryBuilder.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;
		case FILM_OFFERS:
			queryBuilder.setTables("FilmOffers");
			break;
		case FILM_OFFERS_ID:
			// Joins the offer to its 460x260 image only; the LEFT JOIN still returns the offer
			// when no image of that format exists.
			queryBuilder.setTables("FilmOffers"
					+ " LEFT JOIN  " + "FilmOfferImages"
					+ " ON ("
					+ "FilmOffers"
					+ "._ID="
					+ "FilmOfferImages"
					+ "." + "offerId"
					+ " AND "
					+ "format"
					+ "='"
					+ "460x260"
					+ "'"
					+ ")"
				);
			queryBuilder.appendWhere("FilmOffers" + "._ID" + "="
					+ uri.getPathSegments().get(1));
			break;
		case FILM_OFFER_IMAGES:
			queryBuilder.setTables("FilmOfferImages");
			break;
		case FILM_OFFER_IMAGES_ID:
			// Unlike the other item codes, this one filters on offerId, so filmofferimages/7
			// returns every image of offer 7.
			queryBuilder.setTables("FilmOfferImages");
			queryBuilder.appendWhere("offerId" + "="
					+ uri.getPathSegments().get(1));
			break;
        case FILM_OFFERS_WITH_IMAGES:
            Log.d("FilmContentProvider", "get FILM_OFFERS_WITH_IMAGES");

            // With no format filter, an offer with three images gives three rows, and an offer
            // with none gives one row with null image columns.
            queryBuilder.setTables("FilmOffers"
                    + " LEFT JOIN  " + "FilmOfferImages"
                    + " ON ("
                    + "FilmOffers"
                    + "._ID="
                    + "FilmOfferImages"
                    + "." + "offerId"
                    + ")"
            );

            break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Make the query.

		Cursor retvalue = queryBuilder.query(getDatabase(),
				projection, selection, selectionArgs, groupBy, null, orderBy);

		// The cursor observes this URI and its descendants, so a notifyChange on a row URI beneath
		// it prompts a re-query.
		retvalue.setNotificationUri(getContext().getContentResolver(), uri);
		return retvalue;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase dataBase = getDatabase();

		int uriType = sUriMatcher.match(uri);

		Uri contentUri;
		String tableName;

		// The collection and item codes of a table map to the same table; FILM_OFFERS_WITH_IMAGES
		// is not listed here and so throws.
		switch (uriType) {
		case FILMS:
		case FILM_ID:
			contentUri = FilmContent.FilmColumns.CONTENT_URI;
			tableName = "Film";
			break;
		case FILM_DETAILS:
		case FILM_DETAILS_ID:
			contentUri = FilmContent.FilmDetailsColumns.CONTENT_URI;
			tableName = "FilmDetails";
			break;
		case FILM_ATTRIBUTES:
		case FILM_ATTRIBUTE_ID:
			contentUri = FilmContent.FilmAttributeColumns.CONTENT_URI;
			tableName = "FilmAttribute";
			break;
    case FILM_WHATS_ON:
    case FILM_WHATS_ON_ID:
      contentUri = FilmContent.WhatsOnFilmColumns.CONTENT_URI;
      tableName = "WhatsOnFilms";
      break;
		case FILM_HAS_SITE:
		case FILM_HAS_SITE_ID:
			contentUri = FilmContent.FilmHasSiteColumns.CONTENT_URI;
			tableName = "FilmHasSite";
			break;
		case FILM_OFFERS:
		case FILM_OFFERS_ID:
			contentUri = FilmContent.FilmOffers.CONTENT_URI;
			tableName = "FilmOffers";
			break;
		case FILM_OFFER_IMAGES:
		case FILM_OFFER_IMAGES_ID:
			contentUri = FilmContent.FilmOfferImages.CONTENT_URI;
			tableName = "FilmOfferImages";
			break;

		default:
			throw new IllegalArgumentException(
					"Can't delete, uri not supported: " + uri);
		}
		// -1 marks a collection URI, which deletes by the caller's selection alone and sends no
		// notification.
		Integer uriId = -1;
		// Only item URIs have a second segment, because every registered pattern has at most two
		// segments.
		if (uri.getPathSegments().size() > 1) {
			String id = uri.getPathSegments().get(1);
			// The "#" match guarantees digits but not the int range, so an id such as 3000000000
			// throws NumberFormatException.
			uriId = Integer.valueOf(id);
			// The id applies only when the caller passes no selection: films/5 with a null
			// selection becomes "_id= ?" with ["5"], while a caller's own selection and arguments
			// replace it.
			if (selection == null)
				selection = "_id" + "= ?";

			if (selectionArgs == null && id != null) {
				selectionArgs = new String[] { id };
			}
		}

		// SQLiteDatabase.delete removes every row when the where clause is null and returns the
		// number of rows deleted.
		int retValue = dataBase.delete(tableName, selection, selectionArgs);

		// only if it did delete at least one row and is not -1 send update
		// notification
		if (retValue > 0 && uriId != -1) {
			// For an id of 5 this appends "/5" to the table's content URI, so observers learn
			// which row went.
			Uri retUri = ContentUris.withAppendedId(contentUri, uriId);

			// The context and resolver are checked before use, so a missing context skips the
			// notification and the count is still returned.
			if (getContext() != null) {
				if (getContext().getContentResolver() != null)
					getContext().getContentResolver().notifyChange(retUri, null);
			}
			
		}

		return retValue;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uriType = sUriMatcher.match(uri);
		SQLiteDatabase dataBase = getDatabase();

		int retvalue = 0;
		String tableName;
		Uri uriRef;
		switch (uriType) {
		case FILMS:
		case FILM_ID:
			tableName = "Film";
			uriRef = FilmContent.FilmColumns.CONTENT_URI;
			break;
		case FILM_DETAILS:
		case FILM_DETAILS_ID:
			tableName = "FilmDetails";
			uriRef = FilmContent.FilmDetailsColumns.CONTENT_URI;
			break;
		case FILM_ATTRIBUTES:
		case FILM_ATTRIBUTE_ID:
			tableName = "FilmAttribute";
			uriRef = FilmContent.FilmAttributeColumns.CONTENT_URI;
			break;
		case FILM_WHATS_ON:
		case FILM_WHATS_ON_ID:
			tableName = "WhatsOnFilms";
			uriRef = FilmContent.WhatsOnFilmColumns.CONTENT_URI;
			break;
		case FILM_HAS_SITE:
		case FILM_HAS_SITE_ID:
			tableName = "FilmHasSite";
			uriRef = FilmContent.FilmHasSiteColumns.CONTENT_URI;
			break;
		case FILM_OFFERS:
		case FILM_OFFERS_ID:
			tableName = "FilmOffers";
			uriRef = FilmContent.FilmOffers.CONTENT_URI;
			break;
		case FILM_OFFER_IMAGES:
		case FILM_OFFER_IMAGES_ID:
			tableName = "FilmOfferImages";
			uriRef = FilmContent.FilmOfferImages.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException(
					"Can't update, uri not supported: " + uri);
		}

		// A null values argument throws SQLException before the database is touched.
		if (values != null) {
			// -1 marks a collection URI, which updates the rows of the caller's selection and sends
			// no change notification, as in delete.
			Integer rowId = -1;
			String where = selection;
			// An item URI takes the row id from the second path segment and builds its own where
			// clause; the selection and selectionArgs passed in are then not used.
			if (uri.getPathSegments().size() > 1) {
				String id = uri.getPathSegments().get(1);
				rowId = Integer.valueOf(id);
				where = "_id" + "=" + rowId;
				selectionArgs = null;
			}

			// SQLiteDatabase.update returns the number of rows changed, which decides below
			// whether a notification goes out.
			retvalue = dataBase.update(tableName, values, where, selectionArgs);

			if (retvalue > 0 && rowId != -1) {
				Uri retUri = ContentUris.withAppendedId(uriRef,rowId);

				if (getContext() != null){
					if ( getContext().getContentResolver() != null )
						getContext().getContentResolver().notifyChange(retUri, null);
				}
					
			}					
		} else
			throw new SQLException("Can't insert NULL row");

		return retvalue;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase database = getDatabase();

		Uri retUri;
		String tableName;
		Uri contentsUri;

		int uriType = sUriMatcher.match(uri);

		// An item URI inserts into the same table as its collection URI; the id segment is not
		// read here.
		switch (uriType) {
		case FILMS:
		case FILM_ID:
			tableName = "Film";
			contentsUri = FilmContent.FilmColumns.CONTENT_URI;
			break;
		case FILM_DETAILS:
		case FILM_DETAILS_ID:
			tableName = "FilmDetails";
			contentsUri = FilmContent.FilmDetailsColumns.CONTENT_URI;
			break;
		case FILM_ATTRIBUTES:
		case FILM_ATTRIBUTE_ID:
			tableName = "FilmAttribute";
			contentsUri = FilmContent.FilmAttributeColumns.CONTENT_URI;
			break;
    case FILM_WHATS_ON:
		case FILM_WHATS_ON_ID:
      tableName = "WhatsOnFilms";
      contentsUri = FilmContent.WhatsOnFilmColumns.CONTENT_URI;
      break;
    case FILM_HAS_SITE:
		case FILM_HAS_SITE_ID:
			tableName = "FilmHasSite";
			contentsUri = FilmContent.FilmHasSiteColumns.CONTENT_URI;
			break;
		case FILM_OFFERS:
		case FILM_OFFERS_ID:
			tableName = "FilmOffers";
			contentsUri = FilmContent.FilmOffers.CONTENT_URI;
			break;
		case FILM_OFFER_IMAGES:
		case FILM_OFFER_IMAGES_ID:
			tableName = "FilmOfferImages";
			contentsUri = FilmContent.FilmOfferImages.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException(
					"Can't insert, uri not supported: " + uri);
		}

		if (values != null) {
			// The inherited insertOrUpdate receives the URI, the values, the table and "_id" as
			// the key column, and the row id it returns becomes the last segment of the URI this
			// method returns.
			long rowId = insertOrUpdate(uri, values, database,
					tableName, "_id");

			retUri = ContentUris.withAppendedId(contentsUri, rowId);
			// Unlike delete and update, this notifies on every non-null insert, whatever row id
			// came back.
			getContext().getContentResolver().notifyChange(retUri, null); // notify
		} else {
			throw new SQLException("Can't insert NULL row");
		}

		return retUri;
	}

}
