/*
 * Describes one showing by time text, film and performance ids and premiere flag; attributes
 * starts empty, isSoldout false and screenName null until callers set them.
 */
package uk.co.elvilia.androidapp.model.data;

import java.util.Vector;

public class PerformancePlayTime {
    public String time;
    public Integer filmId;
    public String performanceId;
    public boolean isPremiere;
    public Vector<String> attributes = new Vector<>();
    public boolean isSoldout = false;
    public String screenName;

    public PerformancePlayTime(String performanceId, Integer filmId, String time, boolean isPremiere) {
        this.performanceId = performanceId;
        this.filmId = filmId;
        this.time = time;
        this.isPremiere = isPremiere;
    }
}
