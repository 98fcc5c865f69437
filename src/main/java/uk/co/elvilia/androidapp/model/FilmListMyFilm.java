package uk.co.elvilia.androidapp.model;

import android.database.Cursor;

/**
 * A film of the member's "My films" list with its category. A placeholder has a category and no
 * filmId.
 */
public class FilmListMyFilm extends FilmListFilm {
    /**
     * Declaration order is the section order.
     */
    public enum FilmCategory {
        bookedAndNotRated,
        bookedAndRated,
        otherRatedFilms,
        recommended
    }

    public FilmCategory category;

    /**
     * Placeholder for an empty category. filmId and the other fields stay null.
     */
    public FilmListMyFilm(FilmCategory category) {
        this.category = category;
    }

    /**
     * Reads the Film columns of the cursor's current row.
     */
    public FilmListMyFilm(Cursor c, FilmCategory category) {
        super(c);
        this.category = category;
    }
}
