/*
 * Turns a JSON list of one film's performances at the selected cinema into performance rows and
 * attribute links, written through the inherited writeToDatabase. The data nests three levels:
 * groups with "attribute" and "days", days with "date" and "performances", and performances with
 * "performanceId". Malformed entries at each level are logged and skipped, while a missing
 * required key throws JSONException and aborts the whole response. The id set from
 * readExistingPerformanceIds for this film and site goes to both the entry builder and the write;
 * setResult records whether processing completed, apart from the returned change flag.
 */
package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;

/**
 * Class which handles the response JSON data containing details about film times.
 * 
 */
public class FilmTimesResponseHandler extends AbstractPerformanceResponseHandler {

    private static final String TAG = FilmTimesResponseHandler.class.getSimpleName();

    /**
     * Passed to the existing-performance lookup and to every performance entry built here.
     */
    private final Integer filmId;

    /**
     * Constructor which initialises the resolver and film id.
     * 
     * @param pContentResolver content resolver
     * @param pFilmId film id
     */
    public FilmTimesResponseHandler(final ContentResolver pContentResolver, final Integer pFilmId) {
        super();
        // contentResolver and siteId are inherited fields; the resolver must be set first because
        // the selected-cinema lookup takes it.
        contentResolver = pContentResolver;
        filmId = pFilmId;
        // The site is fixed when the handler is built, so a later change of selected cinema does
        // not affect a handler already created.
        siteId = ELVILIAApplication.getInstance().getSelectedCinema(contentResolver);
    }

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri uri) {
        try {
            // One counter across all groups and days, so sort positions run through the whole
            // response in JSON order; e.g. groups with 2 and 3 valid performances give positions 0
            // to 4.
            Long sortOrderPos = 0L;
            boolean hasDataChanged = false;
            /** Performance ContentValues */
            final ArrayList<ContentValues> perfsToBeCreated = new ArrayList<ContentValues>();
            /** Performance attributes entries ContentValues */
            final List<ContentValues> perfAttrsToBeCreated = new ArrayList<ContentValues>();
            /** Performance's film attributes entries ContentValues */
            final ArrayList<ContentValues> perfFilmAttrsToBeCreated = new ArrayList<ContentValues>();
            /** List of performances to be deleted, based on what's already in the db */
            final Set<Long> perfsToBeDeleted = PerformanceHelper.readExistingPerformanceIds(contentResolver,
                    filmId, siteId);

            // The existing ids are read before config is checked; a missing config or dataHash
            // throws into the catch, which drops the cached hash.
            final JSONObject configJSON = response.getJSONObject("config");
            final String dataHash = configJSON.getString("dataHash");

            // Start extract performances from JSON

            final JSONArray dataArrayJSON = response.optJSONArray("data");
            // An empty or absent data array returns without writing, deleting or touching the
            // cache, and records a FALSE result.
            if (dataArrayJSON == null || dataArrayJSON.length() == 0) {
                Log.i(TAG, "Empty data in JSON response");
                setResult(Boolean.FALSE);
                return false;
            }

            // Iterate over data, which contains performance attribute and performance days data
            for (int i = 0; i < dataArrayJSON.length(); i++) {

                // optJSONObject yields null for a non-object element, which is skipped rather than
                // failing.
                final JSONObject currentDataJSON = dataArrayJSON.optJSONObject(i);
                if (currentDataJSON == null) {
                    Log.i(TAG, "Empty performance data in JSON response for position: " + i);
                    continue;
                }

                // getString throws when "attribute" is missing, aborting the whole response; only
                // an empty value skips just this group.
                final String performanceAttribute = currentDataJSON.getString("attribute");
                if (performanceAttribute == null || "".equals(performanceAttribute)) {
                    Log.i(TAG, "Empty performance section in JSON response for position: " + i);
                    continue;
                }

                // Get performance days array for current object
                final JSONArray perfDaysArrayJSON = currentDataJSON.optJSONArray("days");
                // A group with no days contributes nothing but does not stop later groups.
                if (perfDaysArrayJSON == null || perfDaysArrayJSON.length() == 0) {
                    Log.i(TAG, "Empty performance days data in JSON response for position: " + i);
                    continue;
                }

                // Iterate over performance days array
                for (int j = 0; j < perfDaysArrayJSON.length(); j++) {

                    final JSONObject currentPerfDayJSON = perfDaysArrayJSON.optJSONObject(j);
                    if (currentPerfDayJSON == null) {
                        Log.i(TAG, "Empty performance data in JSON response for position: " + i
                                + " and performance day position: " + j);
                        continue;
                    }

                    // From current performance day JSON extract date
                    final String perfDateString = currentPerfDayJSON.getString("date");
                    if (perfDateString == null) {
                        Log.i(TAG, "Empty performance date in JSON response for position: "
                                + i + " and performance day position: " + j);
                        continue;
                    }

                    // A new formatter is made for each day and expects yyyy-MM-dd; a parse failure
                    // skips only this day and its performances.
                    final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.ENGLISH);
                    Date perfDate;
                    try {
                        perfDate = formatter.parse(perfDateString);
                    } catch (final ParseException pe) {
                        Log.i(TAG, "Wrong performance date format '" + perfDateString
                                + "' in JSON response for position: " + i
                                + " and performance day position: " + j);
                        continue;
                    }

                    // Extract all performance times from current performance day JSON
                    final JSONArray perfTimesArrayJSON = currentPerfDayJSON.optJSONArray("performances");
                    // A day without performances is skipped; the remaining days of the group are
                    // still read.
                    if (perfTimesArrayJSON == null || perfTimesArrayJSON.length() == 0) {
                        Log.i(TAG, "Empty performance day performances data in JSON response for position: " + i
                                        + " and performance day position: " + j);
                        continue;
                    }

                    // Iterate over times array
                    for (int k = 0; k < perfTimesArrayJSON.length(); k++) {

                        final JSONObject currentPerfTimeJSON = perfTimesArrayJSON.optJSONObject(k);
                        if (currentPerfTimeJSON == null) {
                            Log.i(TAG, "Empty performance show time data in JSON response for position: " + i
                                    + " and performance day position: " + j
                                    + " and performance show time position: " + k);
                            continue;
                        }

                        // Get the performance ID
                        final String performanceIdString = currentPerfTimeJSON
                                .getString("performanceId");
                        Long performanceId;
                        // Any exception from the conversion, not only JSONException, skips just
                        // this performance and leaves sortOrderPos unchanged, so positions stay
                        // contiguous.
                        try {
                            performanceId = PerformanceHelper.convertPerformanceId(performanceIdString);
                        } catch (final Exception e) {
                            Log.i(TAG, "Wrong performance id in JSON response for position: " + i
                                    + " and performance day position: " + j
                                    + " and performance show time position: " + k);
                            continue;
                        }

                        // Fill in performance entry's values
                        final ContentValues performanceToBeAdded = createPerformanceEntry(
                                "sortOrderForFilmTimes", sortOrderPos, perfsToBeCreated,
                                perfsToBeDeleted, filmId, performanceAttribute, perfDate,
                                currentPerfTimeJSON, performanceIdString, performanceId,
                                null, null);
                        // next sort order position
                        sortOrderPos++;

                        // Fill in performance's attributes values
                        createPerformanceHasAttributesEntries(currentPerfTimeJSON, performanceToBeAdded,
                                perfAttrsToBeCreated, 0L);
                        
                        // Fill in performance's film attributes values
                        createPerformanceHasFilmAttributesEntries(currentPerfTimeJSON, performanceToBeAdded,
                                perfFilmAttrsToBeCreated, (long) perfAttrsToBeCreated.size());
                    }
                }
            }

            // Write the performance entries to db
            final Boolean result = writeToDatabase(new ArrayList<ContentValues>(), perfsToBeCreated,
                    perfAttrsToBeCreated, perfFilmAttrsToBeCreated, perfsToBeDeleted,
                    new ArrayList<ContentValues>(), new ArrayList<ContentValues>());
            // writeToDatabase gets empty lists for its first and last two arguments; a non-empty
            // deletion set counts as a change even when the write reports false.
            hasDataChanged = result.booleanValue() || (!perfsToBeDeleted.isEmpty());

            // Save the JSON cache
            ELVILIAApplication.getInstance().saveApiCache(uri.toString(), dataHash);

            // TRUE here means the response was fully processed; the returned value separately says
            // whether the database changed.
            setResult(Boolean.TRUE);

            // Return true if there has been changes in DB
            return hasDataChanged;
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to store performances in DB", e);
            // A JSON failure drops the cache entry for this URI, and the lists built so far are
            // discarded unwritten.
            ELVILIAApplication.getInstance().deleteApiCache(uri.toString());
        }
        
        // Reached only after the catch, since every other path returns inside the try.
        setResult(Boolean.FALSE);
        return false;
    }
    
}
