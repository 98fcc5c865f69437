package uk.co.elvilia.androidapp.interfaces;

import android.view.View;

/**
 * Receives the clicked offer view and the offer's id.
 */
public interface FilmOfferClickHandler {
	
    // define callback interface
	void itemFilmOfferClicked(View v, int offerId);

}
