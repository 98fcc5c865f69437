package uk.co.elvilia.androidapp.util.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.util.Map;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.interfaces.BitmapLoaderMessageListener;

/**
 * Applies the outcome of one image load to its view, optional cache and listener. The listener
 * gets one of loadSuccess or loadError per handled message, none when the view has moved on to
 * another url; codes other than the two below are only logged.
 */
public class BitmapLoaderMessageHandler extends Handler {
	private static final String TAG = BitmapLoaderMessageHandler.class.getSimpleName();
	private ImageView imageView;
	private Map<String, FastBitmapDrawable> drawableMap;
	private String url;
	private BitmapLoaderMessageListener listener;
	private final Context context;
	
	public BitmapLoaderMessageHandler(Context context, ImageView imageView, String url, BitmapLoaderMessageListener listener){
		this.context = context;
		this.imageView = imageView;
		this.url = url;
		this.listener = listener;
	}
	
	/**
	 * Optional: while this stays null, loaded drawables are not cached. Set it before the result
	 * message arrives.
	 */
	public void setDrawableMap(Map<String, FastBitmapDrawable> drawableMap) {
		this.drawableMap = drawableMap;
	}

	@Override
	public void handleMessage(Message message) {
		Log.v(TAG, "Handling loaded image: " + url + " msg: " + message.what);

		// MSG_BITMAP_ERROR signals a failed load, MSG_BITMAP_LOADED a loaded bitmap in message.obj
		if (message.what == Constants.MSG_BITMAP_ERROR) {
			loadError();
			
		} else if (message.what == Constants.MSG_BITMAP_LOADED) {
			if (message.obj != null) {
				FastBitmapDrawable d = new FastBitmapDrawable((Bitmap) message.obj);
				Log.v(TAG, "Handling loaded image FastBitmapDrawable");

				// Caching happens before the tag check, so a bitmap is kept even when its view has
				// moved on to another url.
				if (drawableMap != null) {
					drawableMap.put(url, d);
				}
				
				// The tag associated with the imageview may have been changed to something
				// else whilst loading, so the url check keeps the wrong image from being shown;
				// the view's own load for its new url sets it.
				if (imageView != null && !url.equals(imageView.getTag())) {
					Log.v(TAG, "Image view has moved on from " + url);
				
				} else {					
					// With no image view the load still counts as a success.
					if (imageView != null){
						setBitmapAsync(d);						
					}
					
					loadSuccess();
				}

			} else {
				Log.v(TAG, "Bitmap is null");
				loadError();
			}
		}
	}
	
	protected void setBitmapAsync(FastBitmapDrawable d){
		imageView.setImageDrawable(d);
	}
	
	private void loadSuccess(){
		if (listener != null){
			listener.loadSuccess();
		}
	}
	
	private void loadError(){
		if (listener != null){
			listener.loadError();				
		}
	}
}
