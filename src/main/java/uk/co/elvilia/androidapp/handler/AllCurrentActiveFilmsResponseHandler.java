/*
 * Reconciles the locally stored film list with the server's list of currently active films.
 * handleJSONResponse reads the config block (data hash, optional forced update, optional user
 * message) and collects the ids of every stored non-favourite film. It then removes from that set
 * each id the server still lists and deletes the rest. Each deletion goes through deleteFilmInDB,
 * which removes the film's rows from the film, offer and performance tables via the content
 * resolver, then drops its cached API responses and image files. The data hash is cached under the
 * request URI after a successful pass, while a JSON parse failure deletes that cache entry
 * instead.
 */
package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.DatabaseHelper;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmColumns;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmDetailsColumns;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmHasSiteColumns;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmOfferImages;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmOffers;
import uk.co.elvilia.androidapp.provider.FilmContent.WhatsOnFilmColumns;
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceColumns;
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceHasAttributeColumns;
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceHasFilmAttributeColumns;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;
import uk.co.elvilia.androidapp.util.drawable.DrawableManager;
import uk.co.elvilia.androidapp.util.http.AbstractJSONResponseHandler;

public class AllCurrentActiveFilmsResponseHandler extends AbstractJSONResponseHandler {
	private static final String TAG = AllCurrentActiveFilmsResponseHandler.class.getSimpleName();

	/**
	 * The resolver used for every query and delete; it must be non-null before handleJSONResponse
	 * runs.
	 */
	private ContentResolver contentResolver = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.UK);
	private SimpleDateFormat sdfOut = new SimpleDateFormat("dd/MM/yy", Locale.UK);
	
	/**
	 * Both are set only when the config carries a non-blank msgHeader and a non-blank msgBody;
	 * otherwise they keep their previous values, so callers read them after handleJSONResponse
	 * returns.
	 */
	public String msgHeader = null; 
	public String msgText = null;
	
	public AllCurrentActiveFilmsResponseHandler(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	@Override
	public boolean handleJSONResponse(JSONObject jsonResponse, Uri uri) {
		Cursor cursor = null;
		try {
			// Parse config info for all-current-active-films
			JSONObject jsonResponseConfig = jsonResponse.getJSONObject("config");
			// getString throws JSONException if dataHash is missing, which sends control to the
			// catch block that clears the API cache for this URI.
			String dataHash = jsonResponseConfig.getString("dataHash");
			// Only the exact value "update" forces the sync; any other or absent action does not.
			boolean forceUpdate = jsonResponseConfig.optString(
					"action", "").equals("update");

			// Pick up a message for the user if both body and header are given
			if (jsonResponseConfig.optString("msgBody", "").trim().length() > 0 && jsonResponseConfig.optString("msgHeader", "").trim().length() > 0) {
				this.msgHeader = jsonResponseConfig.getString("msgHeader");
				this.msgText = jsonResponseConfig.getString("msgBody");
			}
			
			// Parse all-current-active-films
			JSONObject jsonResponseData = jsonResponse.optJSONObject("data");
			// Without data and without a forced update, nothing is deleted and the cache is left
			// untouched; with a forced update an empty object takes its place, so every
			// non-favourite film ends up deleted.
			if (jsonResponseData == null && !forceUpdate) { // Empty response
				Log.i(TAG, "Empty data in all-current-active-films JSON response");
				return false;
			} else if (jsonResponseData == null) { // Force update even
													// though it's empty
				Log.i(TAG,
						"Empty data in all-current-active-films JSON response, but force update");
				jsonResponseData = new JSONObject();
			}

			// Parse all-current-active-film films
			JSONArray jsonCurrentFilms = jsonResponseData.optJSONArray("currentFilms");
			if (jsonCurrentFilms == null) {
				jsonCurrentFilms = new JSONArray();
			}

			// Empty response for currentFilms
			if (jsonCurrentFilms.length() <= 0 && !forceUpdate) { 
				Log.i(TAG, "Empty film list in all-current-active-films JSON response");
				return false;
			} 

			// Read all existing non-favourite films to check against
			String[] columns = { "_id", "favourite" };
			cursor = contentResolver.query(FilmColumns.CONTENT_URI, columns, null, null, null);
			HashSet<Integer> films = new HashSet<Integer>();
			if (cursor != null) {
				int id = 0;
				// On an empty cursor moveToFirst leaves it after the last row, so the loop body
				// does not run.
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					if (cursor.getInt(cursor.getColumnIndex("favourite")) == 1) {
						cursor.moveToNext();
						continue;
					}
					id = cursor.getInt(cursor.getColumnIndex("_id"));
					films.add(id);
					cursor.moveToNext();
				}
			}

			// Set difference: stored non-favourites {3, 5, 8} and a server list [5, 9] leave {3,
			// 8} to delete, and server ids not stored locally are ignored by remove; getInt throws
			// JSONException for an entry that is not numeric.
			for (int i = 0; i < jsonCurrentFilms.length(); i++) {
				films.remove(jsonCurrentFilms.getInt(i));
			}

			// Delete films
			SQLiteDatabase db = DatabaseHelper.getInstance(
					ELVILIAApplication.getInstance()).getWritableDatabase();
			// endTransaction without a prior setTransactionSuccessful rolls back what was written
			// through this database, so an exception inside the delete loop skips the commit.
			try {
				db.beginTransaction();
				if (!films.isEmpty()) {
					for (Integer filmId : films) {
						deleteFilmInDB(filmId);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				if (db.inTransaction()) {
					db.endTransaction();
				}
			}

			// Save API response in cache
			ELVILIAApplication.getInstance().saveApiCache(uri.toString(), dataHash);

			// TRUE if we should re-read the list of films since we have deleted films.
			return !films.isEmpty();
		} catch (JSONException e) {
			// Removing the cached entry for this URI means this response is not recorded as
			// handled.
			Log.e(TAG, "Failed to store appinit response in DB", e);
			ELVILIAApplication.getInstance().deleteApiCache(uri.toString());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Reached only after a JSONException; other exceptions propagate once the cursor is
		// closed.
		return false;
	}

	/**
	 * Film, details and has-site rows are deleted by id, and whats-on rows and offers by master
	 * id; offer images go first because their subquery finds offer ids in FilmOffers, which would
	 * return nothing once the offers are gone.
	 */
	private void deleteFilmInDB(Integer filmId) {
		Log.i(TAG, "Deleting removed film #" + filmId);
		contentResolver.delete(ContentUris.withAppendedId(
				FilmColumns.CONTENT_URI, filmId), null, null);

		Log.i(TAG, "Deleting removed film detail #" + filmId);
		contentResolver.delete(ContentUris.withAppendedId(
				FilmDetailsColumns.CONTENT_URI, filmId), null, null);

		Log.i(TAG, "Deleting removed film has site #" + filmId);
		contentResolver.delete(ContentUris.withAppendedId(
				FilmHasSiteColumns.CONTENT_URI, filmId), null, null);

		Log.i(TAG, "Deleting removed whats on film by master id #" + filmId);
		contentResolver.delete(WhatsOnFilmColumns.CONTENT_URI,
				"filmMasterID=?",
				new String[] { filmId.toString() });

		Log.i(TAG, "Deleting removed film offer images by master id #" + filmId);
		contentResolver.delete(FilmOfferImages.CONTENT_URI,
				"offerId IN ( SELECT _id FROM FilmOffers WHERE masterFilmId=? )",
				new String[] { filmId.toString() });

		Log.i(TAG, "Deleting removed film offer by master id #" + filmId);
		contentResolver.delete(FilmOffers.CONTENT_URI,
				"masterFilmId=?",
				new String[] { filmId.toString() });

		// Each performance id found for the film removes its performance, attribute and
		// film-attribute rows.
		for (Long id : PerformanceHelper.readExistingPerformanceIds(
				contentResolver, filmId)) {
			Log.i(TAG, "Deleting removed performance #" + id);
			contentResolver.delete(ContentUris.withAppendedId(
					PerformanceColumns.CONTENT_URI, id), null, null);

			Log.i(TAG, "Deleting removed performance has attributes #" + id);
			contentResolver.delete(ContentUris.withAppendedId(
					PerformanceHasAttributeColumns.CONTENT_URI, id), null,
					null);

			Log.i(TAG, "Deleting removed performance has film attributes #" + id);
			contentResolver.delete(ContentUris.withAppendedId(
					PerformanceHasFilmAttributeColumns.CONTENT_URI, id), null,
					null);
		}

		// Delete Caches
		ELVILIAApplication.getInstance().deleteApiCache(
					Constants.formatLocationApiUrlWithParams(
							"%s/android-3.7.1/api/film-details/m/%s", filmId));
		ELVILIAApplication.getInstance().deleteApiCache(
					Constants.formatLocationApiUrlWithParams(
							"%s/android-3.7.1/api/film-details-with-cinemas/m/%s", filmId));
		
		// Delete image files
		DrawableManager.getInstance().deleteImageCacheFilesByPattern("^" + filmId + "_BANNER_.*");
		DrawableManager.getInstance().deleteImageCacheFilesByPattern("^" + filmId + "_INFO_.*");
		DrawableManager.getInstance().deleteImageCacheFilesByPattern("^" + filmId + "_POSTER_.*");
	}
}
