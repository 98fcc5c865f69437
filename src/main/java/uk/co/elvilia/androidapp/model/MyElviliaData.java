package uk.co.elvilia.androidapp.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the My Elvilia screen. An offer holds "_id" (Integer), "title", "text" and
 * "imageURL"; a film holds its FilmListFilm under "_id".
 */
public class MyElviliaData {
    /**
     * Offer first: the sections are ordered by this enum.
     */
    public enum Type {
        offer,
        film
    }

    public Type type;
    public Map<String, Object> values = new HashMap<String, Object>();
    /**
     * Set only by createDummy.
     */
    private boolean dummy = false;

    /**
     * A placeholder row whose id is 0, shown as the section's empty item.
     */
    public static MyElviliaData createDummy(Type type) {
        MyElviliaData data = new MyElviliaData();
        data.type = type;
        data.dummy = true;
        if (type == Type.offer) {
            // An offer keeps an Integer under "_id" and a film keeps a FilmListFilm there, so
            // readers must cast by type.
            data.values.put("_id", 0);
        } else {
            FilmListFilm film = new FilmListFilm();
            film.filmId = 0;
            data.values.put("_id", film);
        }
        return data;
    }

    /**
     * Never null, though the type is Boolean.
     */
    public Boolean isDummy() {
        return dummy;
    }
}
