/*
 * Single callback passing the trailer URL of a clicked button.
 */
package uk.co.elvilia.androidapp.interfaces;

public interface ImageViewWidgetInterface {
    // define callback interface
    void trailerButtonClicked(String trailerUrl);
}
