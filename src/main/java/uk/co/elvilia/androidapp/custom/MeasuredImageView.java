package uk.co.elvilia.androidapp.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView which forces and aspect ratio based on the width
 * Very useful when the image is being loaded from a url
 * You can specify the margins around and it will correct the images height
 */

public class MeasuredImageView extends ImageView {

    public MeasuredImageView( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle );
    }

    public MeasuredImageView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public MeasuredImageView( Context context ) {
        super( context );
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // Keeps the measured width and replaces the height to match the drawable's aspect ratio.
        // For example, a 300px width and a 600x400 image give a ratio of 1.5 and a height of 200.
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        Drawable d = getDrawable();

        if ( d != null ) {
            // A drawable with no intrinsic size reports -1 here, which yields a negative or odd
            // height.
            float intrinsicAspectRatio = ( float ) d.getIntrinsicWidth() / ( float ) d.getIntrinsicHeight();
            int height = Math.round( ( float ) getMeasuredWidth() / intrinsicAspectRatio );
            setMeasuredDimension( getMeasuredWidth(), height );
        }
    }
}
