package uk.co.elvilia.androidapp.interfaces;

import java.util.Vector;

/**
 * Callbacks for play time, attribute and sold-out taps in a widget.
 */
public interface PlayTimesWidgetClickHandler {
	
    // define callback interface
	void itemAttributeClicked(String ptTimes, Integer sessionId, Vector<String> ptAttrs, int attrPtr, boolean isOnline);
    void itemPlayTimeClicked(String ptTimes, Integer sessionId, boolean isOnline);
    void itemSoldoutClicked();
}
