/*
 * Turns one What's On JSON answer into database rows: the films go through writeToDatabase, the
 * list's WhatsOnFilms rows are rebuilt with their positions, each film's offers are stored, and
 * then the answer's dataHash is saved against the requested URI. When the answer carries no data
 * array, only the hash is saved and the result is false. A JSONException deletes the cache entry
 * for the URI and also gives false. Each outcome is passed to setResult and returned.
 */
package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.model.WhatsOn;
import uk.co.elvilia.androidapp.provider.FilmContent;

/**
 * Handles one What's On list (top, new, soon or recommended): stores its films with their offers
 * and replaces the list's WhatsOnFilms rows, in list order, under the type's ordinal.
 */
public class WhatsOnResponseHandler extends AbstractFilmResponseHandler {
    private static final String TAG = WhatsOnResponseHandler.class.getSimpleName();

    private final int whatsOnType;

    /**
     * @param type a WhatsOn.WhatsOnTypes name
     * @param cr   the content resolver to write through
     */
    public WhatsOnResponseHandler(final String type, final ContentResolver cr) {
        super();
        contentResolver = cr;
        // valueOf throws IllegalArgumentException for a name that is not a WhatsOnTypes constant.
        // Rows are keyed by the ordinal, so reordering the enum makes rows already stored belong
        // to other types.
        whatsOnType = WhatsOn.WhatsOnTypes.valueOf(type).ordinal();
    }

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri requestedUri) {
        try {
            // getJSONObject and getString throw when config or dataHash is absent, so such an
            // answer goes to the catch block.
            final String dataHash = response.getJSONObject("config").getString("dataHash");
            // optJSONArray gives null both when "data" is missing and when it is not an array.
            final JSONArray films = response.optJSONArray("data");
            // no data block: the list is unchanged since the hash that was sent
            if (films == null) {
                Log.i(TAG, "What's on list unchanged");
                ELVILIAApplication.getInstance().saveApiCache(requestedUri.toString(), dataHash);
                setResult(Boolean.FALSE);
                return false;
            }

            final List<ContentValues> vFilms = new ArrayList<ContentValues>();
            final List<ContentValues> vWhatsOn = new ArrayList<ContentValues>();
            // The whole array is read before any write, so a film with a missing required field
            // throws here and leaves the database untouched. The loop index becomes the position:
            // the first film gets position 0, the third gets 2.
            for (int i = 0; i < films.length(); i++) {
                final JSONObject film = films.getJSONObject(i);
                final ContentValues filmEntry = new ContentValues();
                filmEntry.put("_id", film.getInt("filmMasterId"));
                filmEntry.put("title", film.getString("title"));
                filmEntry.put("descShort", film.getString("descShort"));
                filmEntry.put("genre", film.getString("genre"));
                filmEntry.put("certificate", film.getString("certificate"));
                filmEntry.put("halfRating", film.getInt("halfRating"));
                filmEntry.put("trailerUrl", film.getString("trailerUrl"));
                filmEntry.put("posterUrl", film.getString("poster220x320Url"));
                filmEntry.put("filmAttributes", film.getString("attributes"));
                vFilms.add(filmEntry);

                final ContentValues whatsOnEntry = new ContentValues();
                whatsOnEntry.put("filmMasterID", film.getInt("filmMasterId"));
                whatsOnEntry.put("whatsOnType", whatsOnType);
                whatsOnEntry.put("position", i);
                vWhatsOn.add(whatsOnEntry);
            }

            // Only the film list has content; every other table gets an empty collection.
            writeToDatabase(vFilms, new ArrayList<ContentValues>(), new ArrayList<ContentValues>(),
                    new ArrayList<ContentValues>(), new HashSet<Long>(), new ArrayList<ContentValues>(),
                    new ArrayList<ContentValues>());

            // The type's rows are deleted first, so films that have left the list disappear and
            // the positions restart from this answer. The table is UNIQUE on (filmMasterID,
            // whatsOnType) with REPLACE, so a film listed twice keeps only its later position.
            contentResolver.delete(FilmContent.WhatsOnFilmColumns.CONTENT_URI, "whatsOnType=?",
                    new String[]{Integer.toString(whatsOnType)});
            for (ContentValues values : vWhatsOn) {
                contentResolver.insert(FilmContent.WhatsOnFilmColumns.CONTENT_URI, values);
            }
            // This runs after the list rows are replaced. An exception here still reaches the
            // catch block, which deletes the cache entry even though the films and list rows are
            // already written.
            for (int i = 0; i < films.length(); i++) {
                storeFilmOffers(contentResolver, films.getJSONObject(i));
            }

            // The hash is saved only after every write above has finished.
            ELVILIAApplication.getInstance().saveApiCache(requestedUri.toString(), dataHash);
            setResult(Boolean.TRUE);
            return true;
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to store what's on films in DB", e);
            ELVILIAApplication.getInstance().deleteApiCache(requestedUri.toString());
        }

        setResult(Boolean.FALSE);
        return false;
    }
}
