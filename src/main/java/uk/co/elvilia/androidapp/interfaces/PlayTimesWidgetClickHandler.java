/*
 * Click callbacks for a performance's attribute, its play time, or a sold-out item.
 */
package uk.co.elvilia.androidapp.interfaces;

import java.util.Vector;

public interface PlayTimesWidgetClickHandler {
	
    // define callback interface
	void itemAttributeClicked(String performanceId, Integer filmId, Vector<String> attributes, int shown, boolean isPremiere);
    void itemPlayTimeClicked(String performanceId, Integer filmId, boolean isPremiere);
    /**
     * Takes no arguments, unlike the two performance callbacks above it.
     */
    void itemSoldoutClicked();
}
