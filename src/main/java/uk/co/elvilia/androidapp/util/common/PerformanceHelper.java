package uk.co.elvilia.androidapp.util.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.model.data.PerformanceData;
import uk.co.elvilia.androidapp.model.data.PerformancePlayTime;
import uk.co.elvilia.androidapp.provider.DatabaseHelper;
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceColumns;

/**
 * Helpers for the Performance tables: day timestamps, the ids stored for a scope (so the handlers
 * can delete the ones the server no longer lists), the films-by-cinema URL and the play times of
 * a film.
 */
public final class PerformanceHelper {

    /**
     * A show time with this status can't be booked.
     */
    private static final String STATUS_SOLDOUT = "soldout";

    /**
     * Names of a performance's attributes, then of its film attributes, each in their sort order;
     * codes without a stored name stay as they are. Argument: the performance id.
     */
    private static final String ATTRIBUTES_QUERY =
            "SELECT COALESCE(PerformanceAttribute.name, attributeId), PerformanceHasAttribute.sortOrder"
            + " FROM PerformanceHasAttribute LEFT JOIN PerformanceAttribute ON PerformanceAttribute._id=attributeId"
            + " WHERE PerformanceHasAttribute._id=?"
            + " UNION ALL SELECT COALESCE(FilmAttribute.name, filmAttributeId), PerformanceHasFilmAttribute.sortOrder"
            + " FROM PerformanceHasFilmAttribute LEFT JOIN FilmAttribute ON FilmAttribute._id=filmAttributeId"
            + " WHERE PerformanceHasFilmAttribute._id=? ORDER BY 2";

    private PerformanceHelper() {
    }

    /**
     * The start (local midnight) of the day of the given time.
     */
    public static long deleteTimeData(final long timestamp) {
        // Uses the default time zone, e.g. 14:30 becomes 00:00:00.000 of that day on the device.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The server's performance id (digits) as the row id; throws when it is no number.
     */
    public static Long convertPerformanceId(final String performanceId) throws Exception {
        // " 123 " gives 123; null throws NullPointerException and "12a" throws
        // NumberFormatException.
        return Long.valueOf(performanceId.trim());
    }

    /**
     * films-by-cinema of the site for the day ("day") or for the day and all later days ("from").
     */
    public static String createURL(final Boolean onlyForOneDay, final Long dayTimestamp, final Integer siteId) {
        // Locale.UK keeps the digits ASCII. onlyForOneDay is unboxed, so null throws
        // NullPointerException.
        final String day = new SimpleDateFormat("yyyy-MM-dd", Locale.UK).format(deleteTimeData(dayTimestamp));
        return Constants.formatLocationApiUrlWithParams(Constants.API_URL_FILMS_BY_CINEMA, siteId, onlyForOneDay ? "day" : "from", day);
    }

    /**
     * Ids of all stored performances of the film.
     */
    public static Set<Long> readExistingPerformanceIds(final ContentResolver cr, final Integer filmId) {
        return readIds(cr, PerformanceColumns.FILM_ID + "=?", filmId);
    }

    /**
     * Ids of the stored performances of the film at the site.
     */
    public static Set<Long> readExistingPerformanceIds(final ContentResolver cr, final Integer filmId, final Integer siteId) {
        return readIds(cr, PerformanceColumns.FILM_ID + "=? AND " + PerformanceColumns.SITE_ID + "=?", filmId, siteId);
    }

    /**
     * Ids of the site's performances that films-by-cinema stored for the day, or for the day and
     * later ones.
     */
    public static Set<Long> readExistingPerformanceIds(final ContentResolver cr, final Integer siteId, final Long dayTimestamp, final Boolean onlyForOneDay) {
        // Rows without a films-by-cinema sort order belong to no films-by-cinema scope and are
        // never returned here. The day is cut to midnight as the dates are stored.
        return readIds(cr, PerformanceColumns.SITE_ID + "=? AND " + PerformanceColumns.DATE + (onlyForOneDay ? "=?" : ">=?")
                + " AND " + PerformanceColumns.SORT_ORDER_FOR_FILMS_BY_CINEMA + " IS NOT NULL", siteId, deleteTimeData(dayTimestamp));
    }

    private static Set<Long> readIds(final ContentResolver cr, final String selection, final Object... args) {
        // Every argument goes in as its String.valueOf text; a null one becomes "null", which
        // matches no id.
        final String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selectionArgs[i] = String.valueOf(args[i]);
        }
        // An empty set when the query gives no cursor.
        final Set<Long> ids = new HashSet<Long>();
        final Cursor cursor = cr.query(PerformanceColumns.CONTENT_URI, new String[]{PerformanceColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
            cursor.close();
        }
        return ids;
    }

    /**
     * The film's play times at the site: per section (e.g. "2D"), one PerformanceData per day in
     * date order, each with its times.
     */
    public static LinkedHashMap<String, LinkedList<PerformanceData>> getPerformancesData(final int siteId, final int filmId) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(ELVILIAApplication.getInstance()).getReadableDatabase();
        final LinkedHashMap<String, LinkedList<PerformanceData>> sections = new LinkedHashMap<String, LinkedList<PerformanceData>>();
        // Sorting by date lets the loop compare a row only with the last day of its section.
        final Cursor cursor = db.rawQuery("SELECT _id, originalId, filmId, date, time, section, status, screenName, isPremiere"
                + " FROM Performance WHERE siteId=? AND filmId=? ORDER BY date, time",
                new String[]{String.valueOf(siteId), String.valueOf(filmId)});
        try {
            while (cursor.moveToNext()) {
                final PerformancePlayTime playTime = readPlayTime(db, cursor);
                // Sections keep the order of their first show time; a null section is a key like
                // any other.
                LinkedList<PerformanceData> days = sections.get(cursor.getString(5));
                if (days == null) {
                    days = new LinkedList<PerformanceData>();
                    sections.put(cursor.getString(5), days);
                }
                if (days.isEmpty() || days.getLast().performanceDate != cursor.getLong(3)) {
                    // The day takes the premiere flag of its first show time.
                    days.add(new PerformanceData(cursor.getLong(3), playTime.isPremiere));
                }
                days.getLast().playTimes.add(playTime);
            }
        } finally {
            cursor.close();
        }
        return sections;
    }

    /**
     * The play time of the cursor's row, which holds _id, originalId, filmId, date, time, section,
     * status, screenName and isPremiere in this order.
     */
    private static PerformancePlayTime readPlayTime(final SQLiteDatabase db, final Cursor cursor) {
        // isPremiere is true only for the stored value 1.
        final PerformancePlayTime playTime = new PerformancePlayTime(cursor.getString(1), cursor.getInt(2), cursor.getString(4), cursor.getInt(8) == 1);
        // A null status counts as not sold out.
        playTime.isSoldout = STATUS_SOLDOUT.equals(cursor.getString(6));
        playTime.screenName = cursor.getString(7);
        final String performanceId = cursor.getString(0);
        // The id binds both branches of the union; ORDER BY 2 sorts the whole union, so both kinds
        // of attribute interleave by sortOrder. A code with no stored name is returned as it is.
        final Cursor attributes = db.rawQuery(ATTRIBUTES_QUERY, new String[]{performanceId, performanceId});
        while (attributes.moveToNext()) {
            playTime.attributes.add(attributes.getString(0));
        }
        attributes.close();
        return playTime;
    }

    /**
     * The cinema page's show times at the site on the day; arguments: site id, day timestamp.
     */
    public static final String FILMS_BY_CINEMA_QUERY = "SELECT _id, originalId, filmId, date, time, section, status, screenName, isPremiere"
            + " FROM Performance WHERE siteId=? AND date=? AND sortOrderForFilmsByCinema IS NOT NULL ORDER BY sortOrderForFilmsByCinema";

    /**
     * As FILMS_BY_CINEMA_QUERY for the day and all later days (the advance page).
     */
    public static final String FILMS_BY_CINEMA_ADVANCED_QUERY = "SELECT _id, originalId, filmId, date, time, section, status, screenName, isPremiere"
            + " FROM Performance WHERE siteId=? AND date>=? AND sortOrderForFilmsByCinema IS NOT NULL ORDER BY sortOrderForFilmsByCinema";

    /**
     * The cinema page's play times from one of its two queries: per film and premiere flag (the
     * key is the film id followed by isPremiere, e.g. "42false"), per section, one PerformanceData
     * per day with its times.
     */
    public static Map<String, LinkedHashMap<String, LinkedList<PerformanceData>>> getPerformancesDataCinema(final String query, final String[] args) {
        final SQLiteDatabase db = DatabaseHelper.getInstance(ELVILIAApplication.getInstance()).getReadableDatabase();
        // A HashMap, so the films come back in no set order.
        final Map<String, LinkedHashMap<String, LinkedList<PerformanceData>>> films = new HashMap<String, LinkedHashMap<String, LinkedList<PerformanceData>>>();
        final Cursor cursor = db.rawQuery(query, args);
        try {
            while (cursor.moveToNext()) {
                final PerformancePlayTime playTime = readPlayTime(db, cursor);
                // Premiere and other show times of the same film get separate entries, e.g.
                // "42true" and "42false".
                final String key = playTime.filmId + String.valueOf(playTime.isPremiere);
                LinkedHashMap<String, LinkedList<PerformanceData>> sections = films.get(key);
                if (sections == null) {
                    sections = new LinkedHashMap<String, LinkedList<PerformanceData>>();
                    films.put(key, sections);
                }
                LinkedList<PerformanceData> days = sections.get(cursor.getString(5));
                if (days == null) {
                    days = new LinkedList<PerformanceData>();
                    sections.put(cursor.getString(5), days);
                }
                // Rows come sorted by sortOrderForFilmsByCinema, not by date, so a day may recur
                // after other days; the whole list is searched.
                PerformanceData day = null;
                for (final PerformanceData data : days) {
                    if (data.performanceDate == cursor.getLong(3)) {
                        day = data;
                    }
                }
                if (day == null) {
                    day = new PerformanceData(cursor.getLong(3), playTime.isPremiere);
                    days.add(day);
                }
                day.playTimes.add(playTime);
            }
        } finally {
            cursor.close();
        }
        return films;
    }
}
