package uk.co.elvilia.androidapp.model;

import android.database.Cursor;

/**
 * A film row of a list, built from a Film table row. The rating counts half stars.
 */
public class FilmListFilm {
    public Integer filmId;
    public String filmText;
    public String genreText;
    public String posterUrl;
    /**
     * Counts half stars, e.g. 7 means three and a half stars.
     */
    public int halfrating;
    public String cert;

    /**
     * For placeholders. The fields stay null or 0.
     */
    public FilmListFilm() {
    }

    public FilmListFilm(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column.
        filmId = c.getInt(c.getColumnIndexOrThrow("_id"));
        filmText = c.getString(c.getColumnIndexOrThrow("title"));
        genreText = c.getString(c.getColumnIndexOrThrow("genre"));
        posterUrl = c.getString(c.getColumnIndexOrThrow("posterUrl"));
        halfrating = c.getInt(c.getColumnIndexOrThrow("halfRating"));
        cert = c.getString(c.getColumnIndexOrThrow("certificate"));
    }
}
