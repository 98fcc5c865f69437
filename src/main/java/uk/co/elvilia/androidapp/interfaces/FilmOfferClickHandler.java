package uk.co.elvilia.androidapp.interfaces;

import android.view.View;

/**
 * Receives the clicked view and its item position in the list.
 */
public interface FilmOfferClickHandler {
	
    // define callback interface
	void itemFilmOfferClicked(View v, int itemPosition);

}
