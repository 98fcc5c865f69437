/*
 * Single callback through which a Bitmap response is handed over.
 */
package uk.co.elvilia.androidapp.interfaces;

import android.graphics.Bitmap;

public interface UrlConnHandlerInterface {
    // define callback interface
	public void handleBitmapResponse ( Bitmap cBitmap );
}
