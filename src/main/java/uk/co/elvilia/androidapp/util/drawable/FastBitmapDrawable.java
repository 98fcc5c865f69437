/*
 * Wraps one Bitmap as a Drawable that paints it unscaled at the canvas origin, reporting the
 * bitmap's size as both intrinsic and minimum size. The bitmap is given directly or taken from
 * another Drawable, and drawing reuses one lazily built Paint; a null bitmap sizes to 0 and draws
 * nothing.
 */
package uk.co.elvilia.androidapp.util.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class FastBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private Paint paint;

    public FastBitmapDrawable(Bitmap b) {
        this.bitmap = b;
    }

    public FastBitmapDrawable(Drawable drawable) {
    	if ( drawable instanceof BitmapDrawable ) {
    		this.bitmap = ((BitmapDrawable) drawable).getBitmap();
    	}
    	else {
    		// Other drawables are rendered once into a new ARGB_8888 bitmap of their intrinsic
    		// size; createBitmap rejects a width or height of zero or less.
    		this.bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    		if ( this.bitmap != null ) {
    			Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
    		}
    	}
    }

    @Override
    public void draw(Canvas canvas) {
    	if ( this.bitmap != null ) {
    		// Bounds set on this drawable are not applied, so the bitmap keeps its own size.
    		canvas.drawBitmap(this.bitmap, 0f, 0f, getPaint());
    	}
    }

    @Override
    public int getOpacity() {
        // The bitmap may have transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getIntrinsicWidth() {
        return (null == bitmap) ? 0 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return (null == bitmap) ? 0 : bitmap.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return (null == bitmap) ? 0 : bitmap.getWidth();
    }

    @Override
    public int getMinimumHeight() {
        return (null == bitmap) ? 0 : bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private Paint getPaint() {
        // Built on first draw and reused; filtering smooths the bitmap when the canvas is scaled.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(false);
            paint.setFilterBitmap(true);
        }
        return paint;
    }
}
