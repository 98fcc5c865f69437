/*
 * Recolours a RatingBar's stars from app colour resources by tinting the layers of its progress
 * drawable. Each constructor calls setupColor after super, once the progress drawable exists.
 */
package uk.co.elvilia.androidapp.custom;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.RatingBar;

import uk.co.elvilia.androidapp.R;

/**
 * RatingBar with our custom colours
 *
 */

public class YellowRatingBar  extends RatingBar {

    public YellowRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupColor();
    }

    public YellowRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupColor();
    }

    public YellowRatingBar(Context context) {
        super(context);

        setupColor();
    }

    protected void setupColor() {
        // The cast and the loop both assume a LayerDrawable with at least three layers; any other
        // progress drawable makes this throw.
        LayerDrawable progressDrawable = (LayerDrawable) getProgressDrawable();

        int starEmpty = ContextCompat.getColor(getContext(), R.color.rating_bar_star_empty);
        int starProgress = ContextCompat.getColor(getContext(), R.color.rating_bar_star_full);

        // wrap may return a new drawable, so each wrapped drawable is put back into its layer.
        for (int i = 0; i < 3; i++) {
            // getId(i) keeps each layer's id, so the wrapped drawable goes back into the same slot
            // it came from.
            progressDrawable.setDrawableByLayerId(progressDrawable.getId(i), DrawableCompat.wrap(progressDrawable.getDrawable(i)));
        }
        // getDrawable is called again after the swap, so the tint reaches the wrapped drawables.
        // Layers 0 and 1 get the empty-star colour and layer 2 gets the full-star colour.
        DrawableCompat.setTint(progressDrawable.getDrawable(0), starEmpty);
        DrawableCompat.setTint(progressDrawable.getDrawable(1), starEmpty);
        DrawableCompat.setTint(progressDrawable.getDrawable(2), starProgress);
    }
}
