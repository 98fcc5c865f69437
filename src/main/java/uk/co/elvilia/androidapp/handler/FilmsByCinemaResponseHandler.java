/*
 * Turns a films-by-cinema JSON response into film, offer, offer image, performance, performance
 * attribute and flag rows, then passes them all to the inherited writeToDatabase in one call. The
 * response nests screens, each holding film and performance pairs. In the multi-day shape
 * performances are grouped by section, then by dated days. In the one-day shape they are grouped
 * by date, then by day entries that carry the section. The constructor fixes the day timestamp,
 * the mode and the site, which decide which existing performance ids are read at the start of each
 * parse. After parsing, the response's data hash is saved under the request URI, and a JSON error
 * removes that entry instead.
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
import uk.co.elvilia.androidapp.model.FilmOffer;
import uk.co.elvilia.androidapp.model.FilmOfferImage;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;

/**
 * This is the JSON response handler class. This class handles the JSON response of Perfoemances By Cinema entity.
 */
public class FilmsByCinemaResponseHandler extends AbstractFilmResponseHandler {

    /**
     * Identifiers of Films by Cinema entity used in logging.
     */
    private static final String TAG = FilmsByCinemaResponseHandler.class.getSimpleName();

    /**
     * Compared case-sensitively with each screen's name, and only when the application reports a
     * premiere cinema; any other screen name gives a non-premiere screen.
     */
    private static final String PREMIERE_SCREEN_NAME = "OLS Main Screen";

    /**
     * The performance date timestamp msec value (from local time zone's timestamp will be created from the performance date timestamp and the performance time/section names).
     */
    private final Long dayTimestamp;

    /**
     * It defines whether the JSON response belongs to Films By Cinema of One Day request or not.
     */
    private final Boolean onlyForOneDay;

    /**
     * Constructor of class.
     *
     * @param cr           The content resolver to use.
     * @param dayTimestamp The performance date timestamp msec value (from local time zone's timestamp will be created from the performance date timestamp and the performance time/section names).
     * @param onlyForOneDay Whether the JSON response belongs to Films By Cinema or Films By Cinema of One Day request or not.
     */
    public FilmsByCinemaResponseHandler(final ContentResolver cr, final Long dayTimestamp, final Boolean onlyForOneDay) {
        super();
        contentResolver = cr;
        // The caller's value is not kept as given: it passes through
        // PerformanceHelper.deleteTimeData first, and that result is what
        // readExistingPerformanceIds receives on every parse.
        this.dayTimestamp = PerformanceHelper.deleteTimeData(dayTimestamp);
        this.onlyForOneDay = onlyForOneDay;
        // siteId is set once here from the cinema selected when the handler is built, so every
        // later parse by this instance reads existing performances for that site.
        siteId = ELVILIAApplication.getInstance().getSelectedCinema(contentResolver);
    }

    /**
     * Parse the film perfomances.
     *
     * @param response      The JSON response to parse.
     * @param requestedUri  The request URI.
     * @return              True if the entity modified its state as result of handling the JSON response.
     */
    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri requestedUri) {
        try {
            // Both counters run across the whole response rather than per screen, so rows keep
            // response order; for example the third film parsed anywhere gets sortOrder 2, and
            // each showtime that reaches createPerformanceEntry gets the next performance number.
            Long filmsSortOrder = new Long(0);
            Long performancesSortOrder = new Long(0);
            final List<ContentValues> vFilms = new ArrayList<ContentValues>();
            final List<ContentValues> vOffers = new ArrayList<ContentValues>();
            final List<ContentValues> vOfferImages = new ArrayList<ContentValues>();
            final List<Integer> vOfferFilmIds = new ArrayList<Integer>();
            final ArrayList<ContentValues> vPerformances = new ArrayList<ContentValues>();
            final List<ContentValues> performanceAttributesList = new ArrayList<ContentValues>();
            final ArrayList<ContentValues> performanceFlagsList = new ArrayList<ContentValues>();
            // Read before any parsing, this set is shared with createPerformanceEntry and
            // writeToDatabase, and whether it is still non-empty at the end makes the method
            // report a change.
            final Set<Long> nonImportedPerformanceIds = PerformanceHelper.readExistingPerformanceIds(
                    contentResolver, siteId, dayTimestamp, onlyForOneDay);
            // getJSONObject and getString throw when config or dataHash is missing, which jumps to
            // the catch below: the cache entry for this URI is removed and false is returned.
            final JSONObject responseConfig = response.getJSONObject("config");
            final String dataHash = responseConfig.getString("dataHash");
            Log.i(TAG, response.toString());
            final JSONArray screens = response.optJSONArray("data");
            // A missing or empty data array returns false without writing rows, deleting offers or
            // touching the API cache.
            if(null == screens || 0 == screens.length()) {
                Log.i(TAG, "Empty data in JSON response");
                setResult(Boolean.FALSE);
                return false;
            } else {
                for(int p = 0; p < screens.length(); p++) {
                    final JSONObject screen = screens.optJSONObject(p);
                    if(null == screen) {
                        Log.i(TAG, "Empty screen and film data in JSON response for position: "+p);
                        continue;
                    }
                    // optString yields an empty string for a missing key, so a screen without a
                    // name is still processed, with an empty name that never matches the premiere
                    // name.
                    final String screenName = screen.optString("screen");
                    if(null == screenName) {
                        Log.i(TAG, "Empty screen data in JSON response for position: "+p);
                        continue;
                    }
                    Boolean isPremiere = ELVILIAApplication.getInstance().isPremiereCinema() && screenName.equals(PREMIERE_SCREEN_NAME);
                    final JSONArray filmsAndPerformances = screen.optJSONArray("filmsAndPerformances");
                    if(null == filmsAndPerformances || 0 == filmsAndPerformances.length()) {
                        Log.i(TAG, "Empty film and performances data in JSON response for position: "+p);
                        continue;
                    }
                    for(int f = 0; f < filmsAndPerformances.length(); f++) {
                        final JSONObject film_performance_pair = filmsAndPerformances.optJSONObject(f);
                        // A pair object with no keys at all is skipped, as is a missing one; the
                        // log reports only the screen position, not the pair position.
                        if(null == film_performance_pair || 0 == film_performance_pair.length()) {
                            Log.i(TAG, "Empty film and performances in JSON response for position: "+p);
                            continue;
                        }
                        final JSONObject film = film_performance_pair.optJSONObject("film");
                        if(null == film) {
                            Log.i(TAG, "Empty film data in JSON response for position: "+p);
                            continue;
                        }
                        // filmMasterId and the string fields below are required: a missing one
                        // throws JSONException and ends the whole parse through the outer catch,
                        // not just this film.
                        final Integer filmId = film.getInt("filmMasterId");
                        final ContentValues filmEntry = new ContentValues();
                        filmEntry.put("_id", filmId);
                        filmEntry.put("title", film.getString("title"));
                        filmEntry.put("descShort", film.getString("descShort"));
                        filmEntry.put("genre", film.getString("genre"));
                        filmEntry.put("certificate", film.getString("certificate"));
                        filmEntry.put("halfRating", Integer.valueOf(film.getInt("halfRating")));
                        filmEntry.put("trailerUrl", film.getString("trailerUrl"));
                        filmEntry.put("posterUrl", film.getString("poster220x320Url"));
                        filmEntry.put("filmAttributes", film.getString("attributes"));
                        filmEntry.put("sortOrder", filmsSortOrder);
                        vFilms.add(filmEntry);
                        filmsSortOrder++;
                        /**
                         * old film offers are removed once the whole response has parsed
                         */
                        vOfferFilmIds.add(filmId);
                        // Offers and their images are collected before the performances check
                        // below, so a film with no performances still keeps its film row and its
                        // offers.
                        final ArrayList<FilmOffer> filmOfferList = convertFilmOffers(film);
                        Log.d(TAG, "Offers:" + filmOfferList.size());
                        for(FilmOffer filmOffer: filmOfferList) {
                            Log.d(TAG, "Offer Id:" + filmOffer.id);
                            vOffers.add(filmOffer.toContentValues());
                            Log.d(TAG, "Offer hasImages:" + filmOffer.hasImages());
                            if (filmOffer.hasImages()) {
                                for (final FilmOfferImage image : filmOffer.images) {
                                    vOfferImages.add(image.toContentValues());
                                }
                            }
                        }
                        // An absent or empty performances array skips only the performances; the
                        // film and offer rows already added stay in their lists.
                        final JSONArray performances = film_performance_pair.optJSONArray("performances");
                        if(null == performances || 0 == performances.length()) {
                            Log.i(TAG, "Empty performances data in JSON response for position: "+p);
                            continue;
                        }
                        for(int for_index = 0; for_index < performances.length(); for_index++) {
                            final JSONObject performance_or_section = performances.optJSONObject(for_index);

                            if(null == performance_or_section) {
                                Log.i(TAG, "Empty performance data in JSON response for position: "+p+" and performance position: "+for_index);
                                continue;
                            }

                            // Reset for each performance entry. In one-day mode the date comes
                            // from this entry and the section from each day inside it. In
                            // multi-day mode the section comes from this entry and the date from
                            // each day.
                            Date performanceDate = null;
                            String performanceSection = null;
                            if(onlyForOneDay) {
                                // getString throws for a missing key, so an entry without a date
                                // ends the whole parse through the outer catch rather than
                                // skipping just this entry.
                                final String dateOfPerformance = performance_or_section.getString("date");
                                if(null == dateOfPerformance) {
                                    Log.i(TAG, "Empty performance date in JSON response for position: "+p+" and performance position: "+for_index);
                                    continue;
                                }
                                // Parsed in the device's default time zone, so the Date is local
                                // midnight of that day; an unparsable string skips only this
                                // entry.
                                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                try {
                                    performanceDate = sdf.parse(dateOfPerformance);
                                } catch (final ParseException pe) {
                                    Log.i(TAG, "Wrong performance date format '"+dateOfPerformance+"' in JSON response for position: "+p+" and performance position: "+for_index);
                                    continue;
                                }
                            } else {
                                //performanceDate == null
                                performanceSection = performance_or_section.getString("attribute");
                                if(null == performanceSection || "".equals(performanceSection)) {
                                    Log.i(TAG, "Empty performance section in JSON response for position: "+p+" and performance position: "+for_index);
                                    continue;
                                }
                            }

                            final JSONArray days = performance_or_section.optJSONArray("days");

                            if(null == days || 0 == days.length()) {
                                Log.i(TAG, "Empty performance days data in JSON response for position: "+p+" and performance position: "+for_index);
                                continue;
                            }
                            for(int dfor_index = 0; dfor_index < days.length(); dfor_index++) {
                                final JSONObject date_obj = days.optJSONObject(dfor_index);

                                if(null == date_obj) {
                                    Log.i(TAG, "Empty performance data in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index);
                                    continue;
                                }
                                JSONArray showtimes;
                                // The two shapes differ in depth: in one-day mode showtimes sit
                                // under day.performances.showtimes, while in multi-day mode the
                                // day's performances value is itself the showtimes array.
                                if(onlyForOneDay) {
                                    // for one day the section comes from the day entry
                                    performanceSection = date_obj.getString("attribute");
                                    if(null == performanceSection || "".equals(performanceSection)) {
                                        Log.i(TAG, "Empty performance section in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index);
                                        continue;
                                    }
                                    final JSONObject dayPerformances = date_obj.optJSONObject("performances");
                                    if(null == dayPerformances) {
                                        Log.i(TAG, "Empty performance day performances data in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index);
                                        continue;
                                    }
                                    showtimes = dayPerformances.optJSONArray("showtimes");

                                    if(null == showtimes || 0 == showtimes.length()) {
                                        Log.i(TAG, "Empty performance show times data in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index);
                                        continue;
                                    }
                                } else {
                                    // Each day in multi-day mode carries its own date, which
                                    // overwrites performanceDate for that day's showtimes, while
                                    // the section stays the one read from the enclosing entry.
                                    final String sDate = date_obj.getString("date");
                                    if(null == sDate) {
                                        Log.i(TAG, "Empty performance date in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index);
                                        continue;
                                    }
                                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                    try {
                                        performanceDate = sdf.parse(sDate);
                                    } catch (final ParseException pe) {
                                        Log.i(TAG, "Wrong performance date format '"+sDate+"' in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index);
                                        continue;
                                    }
                                    showtimes = date_obj.optJSONArray("performances");

                                    if(null == showtimes || 0 == showtimes.length()) {
                                        Log.i(TAG, "Empty performance day performances data in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index);
                                        continue;
                                    }
                                }
                                for(int sfor_index = 0; sfor_index < showtimes.length(); sfor_index++) {
                                    final JSONObject showtime = showtimes.optJSONObject(sfor_index);

                                    if(null == showtime) {
                                        Log.i(TAG, "Empty performance show time data in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index+" and performance show time position: "+sfor_index);
                                        continue;
                                    }
                                    final Long performanceId;
                                    // A missing performanceId throws and aborts the whole parse,
                                    // while a value that convertPerformanceId rejects skips only
                                    // this showtime.
                                    final String sPerformanceId = showtime.getString("performanceId");
                                    try {
                                        performanceId = PerformanceHelper.convertPerformanceId(sPerformanceId);
                                    } catch (final Exception e) {
                                        Log.i(TAG, "Wrong performance id in JSON response for position: "+p+" and performance position: "+for_index+" and performance day position: "+dfor_index+" and performance show time position: "+sfor_index);
                                        continue;
                                    }
                                    // The entry returned here is the one the attribute and flag
                                    // rows below are built from; the counter moves on only after a
                                    // showtime has reached this call.
                                    final ContentValues performanceEntry = createPerformanceEntry("sortOrderForFilmsByCinema", performancesSortOrder, vPerformances, nonImportedPerformanceIds, filmId, performanceSection, performanceDate, showtime, sPerformanceId, performanceId, isPremiere, screenName);
                                    performancesSortOrder++;
                                    // Attribute rows for this showtime are started at offset 0,
                                    // unlike the flag rows that follow.
                                    createPerformanceHasAttributesEntries(showtime, performanceEntry, performanceAttributesList, 0L);
                                    // The offset passed in is the number of attribute rows
                                    // collected so far, taken only after the attribute entries for
                                    // this showtime have been added.
                                    createPerformanceHasFilmAttributesEntries(showtime, performanceEntry, performanceFlagsList, new Long(performanceAttributesList.size()));
                                }
                            }
                        }
                    }
                }
                // deleteFilmOffers runs once for every parsed film id before the write, so a film
                // listed under two screens is processed twice; a film that is not in the response
                // is never passed here.
                for (final Integer offerFilmId : vOfferFilmIds) {
                    deleteFilmOffers(contentResolver, offerFilmId);
                }
                // All rows collected from every screen are written in this single call, together
                // with the set of existing performance ids.
                final Boolean writeResult = writeToDatabase(vFilms, vPerformances, performanceAttributesList, performanceFlagsList, nonImportedPerformanceIds,vOffers, vOfferImages);
                // The data hash is saved whether or not the write reported a change.
                ELVILIAApplication.getInstance().saveApiCache(requestedUri.toString(), dataHash);

                setResult(Boolean.TRUE);
                // Reports a change when the write says so, or when existing performance ids remain
                // in the set after parsing, even if the write itself changed nothing.
                return writeResult.booleanValue() || !nonImportedPerformanceIds.isEmpty();
            }
        } catch (final JSONException e) {
            // Any JSONException, including one from a single required field deep in the response,
            // discards every row collected so far and clears this URI's cache entry before falling
            // through to return false.
            Log.e(TAG, "Failed to store performances in DB", e);
            ELVILIAApplication.getInstance().deleteApiCache(requestedUri.toString());
        }

        setResult(Boolean.FALSE);
        return false;
    }
}
