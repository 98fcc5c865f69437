/*
 * Stacks up to three children in one FrameLayout: a master image loaded by URL, an optional offer
 * image laid over it, and a centred trailer button. XML attributes read in the constructor pick
 * the placeholder resources and how the master is sized. load shows a placeholder, then asks the
 * DrawableManager singleton for the drawable, handing it a BitmapLoaderMessageHandler bound to the
 * master view with this widget as its listener. The offer layer reuses the imageId and imageFormat
 * stored by the latest load, so load is expected to run first. Trailer clicks go through onClick
 * to the ImageViewWidgetInterface given in setTrailerLayer.
 */
package uk.co.elvilia.androidapp.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.interfaces.BitmapLoaderMessageListener;
import uk.co.elvilia.androidapp.interfaces.ImageViewWidgetInterface;
import uk.co.elvilia.androidapp.util.drawable.BitmapLoaderMessageHandler;
import uk.co.elvilia.androidapp.util.drawable.DrawableManager;

/**
 * Custom view class used to encapsulate an image view element, with a trailer
 * button and a offer image layer which can be set on top of the main image
 */

public class ImageViewWidget extends FrameLayout implements View.OnClickListener,
		BitmapLoaderMessageListener {

	private static final String TAG = ImageViewWidget.class.getSimpleName();

	/**
	 * Format keys that callers pass to load; the value is forwarded unchanged to
	 * DrawableManager.loadDrawable.
	 */
	public static final String IMAGE_FORMAT_INFO = "INFO";
	public static final String IMAGE_FORMAT_POSTER = "POSTER";
	public static final String IMAGE_FORMAT_BANNER = "BANNER";
	public static final String IMAGE_FORMAT_SALES_BANNER = "SALES_BANNER";

	private ImageViewWidgetInterface callbacks;

	/**
	 * Kept so that child views can still be built after construction, in setOfferLayer and
	 * addTrailerPlayButton.
	 */
	private Context context;

	/**
	 * A resource id of 0 means none, and the image uses below check for 0 first; trailerButtonRes
	 * is set as the background as it is, so 0 leaves the button with no background.
	 */
	private int noImageRes;
	private int loadingImageRes;
	private int trailerButtonRes;

	private ImageView imgMaster;
	private ImageView imgLayer;
	private TextView imgTrailer;

	private boolean useMeasured;
	private boolean matchParent;

	/**
	 * Set by load and read by setOfferLayer; both stay null until load has run.
	 */
	private String imageId;
	private String trailerUrl;
	private String imageFormat;

	public ImageViewWidget( Context context, AttributeSet attrs ) {
		super( context, attrs );
		this.context = context;

		// Without attrs every resource stays 0 and both flags stay false, so the master is a plain
		// ImageView with no placeholder.
		if ( attrs != null ) {
			noImageRes = attrs.getAttributeResourceValue( "http://schemas.android.com/apk/res-auto", "noImageRes", 0 );
			loadingImageRes = attrs.getAttributeResourceValue( "http://schemas.android.com/apk/res-auto", "loadingImageRes", 0 );
			trailerButtonRes = attrs.getAttributeResourceValue( "http://schemas.android.com/apk/res-auto", "trailerButtonRes", 0 );
			useMeasured = attrs.getAttributeBooleanValue( "http://schemas.android.com/apk/res-auto", "useMeasured", false );
			matchParent = attrs.getAttributeBooleanValue( "http://schemas.android.com/apk/res-auto", "match_parent", false );
		}

		setupMasterImageView( noImageRes, useMeasured, matchParent );
	}

	private void setupMasterImageView( int noImageRes, boolean useMeasured, boolean matchParent ) {

		// MeasuredImageView sets its height from its measured width and the drawable's aspect
		// ratio.
		if ( useMeasured ) {
			imgMaster = new MeasuredImageView( context );
		} else {
			imgMaster = new ImageView( context );
		}

		if ( matchParent ) {
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
			imgMaster.setLayoutParams( lp );
		}

		if ( noImageRes != 0 ) {
			imgMaster.setImageResource( noImageRes );
		}

		// This runs after the noImageRes step, so when both resources are set the loading image is
		// the one shown first.
		if ( loadingImageRes != 0 ) {
			imgMaster.setImageResource( loadingImageRes );
		}

		this.addView( imgMaster );
	}

	/**
	 * For regular bitmaps
	 *
	 * @param url
	 * @param imageFormat Used for disk caching (IMAGE_FORMAT_*)
	 */
	public void load( String imageId, String url, String imageFormat ) {
		this.imageId = imageId;
		this.imageFormat = imageFormat;

		// Tag will be used check if the source has changed when the image loads
		imgMaster.setTag( url );

		// The tag is set before this check, so a null URL still replaces the previous URL tag.
		if ( url == null ) {
			// If no url is found and there is a default image show that
			if ( noImageRes != 0 ) {
				imgMaster.setImageResource( noImageRes );
			}
			return;
		}

		boolean cached =
				DrawableManager.getInstance().isDrawableCached( url );

		// The loading image is shown only for URLs not yet cached; for a cached URL the master
		// keeps its current image at this point.
		if ( loadingImageRes != 0 && !cached ) {
			imgMaster.setImageResource( loadingImageRes );
		}

		BitmapLoaderMessageHandler bitmapLoaderMsgHandler =
				new BitmapLoaderMessageHandler( context, imgMaster, url, this );

		DrawableManager.getInstance().loadDrawable( imageId, imageFormat,
				url, bitmapLoaderMsgHandler );
	}

	public void setTrailerLayer( final String trailerUrl, ImageViewWidgetInterface callbacks ) {
		this.callbacks = callbacks;
		this.trailerUrl = trailerUrl;
		this.addTrailerPlayButton();
	}

	/**
	 * position is a Gravity value used as the layer's layout gravity; for example, Gravity.TOP |
	 * Gravity.RIGHT pins the offer image to that corner. Each call adds a new ImageView and points
	 * imgLayer at it, and its handler is given a null listener.
	 */
	public void setOfferLayer( String bannerUrl, int position ) {
		imgLayer = new ImageView( context );
		imgLayer.setTag( bannerUrl );

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, position );
		imgLayer.setLayoutParams( params );

		this.addView( imgLayer );

		BitmapLoaderMessageHandler bitmapLoaderMsgHandler = new BitmapLoaderMessageHandler( context, imgLayer, bannerUrl, null );
		DrawableManager.getInstance().loadDrawable( imageId, imageFormat, bannerUrl, bitmapLoaderMsgHandler );
	}


	/**
	 * Removes only the view that imgLayer currently refers to, and the field is not cleared.
	 */
	public void removeOfferLayer() {
		if ( imgLayer != null ) {
			this.removeView( imgLayer );
		}
	}

	@Override
	public void onClick( View v ) {
		// The trailer TextView is the only view given this listener, and its tag is always
		// "btnTrailer", so getTag is non-null here.
		if ( v.getTag().equals( "btnTrailer" ) ) {
			// callbacks and trailerUrl are read at click time, so a later setTrailerLayer call
			// changes what a click reports.
			if ( callbacks != null ) {
				callbacks.trailerButtonClicked( trailerUrl );
			}
		}
	}

	// Bitmap loader callbacks
	@Override
	public void loadSuccess() {
		// Not used
	}

	/**
	 * Falls back to noImageRes; when it is 0, the master keeps whatever it showed, such as the
	 * loading image.
	 */
	@Override
	public void loadError() {
		// If image not found show no image
		if ( noImageRes != 0 ) {
			imgMaster.setImageResource( noImageRes );
		}
	}

	private void addTrailerPlayButton() {
		// The button is built only once; later calls reuse it, so repeated setTrailerLayer calls
		// never stack buttons.
		if ( imgTrailer == null ) {
			// the play button: its word on the button's art
			imgTrailer = new TextView( context );
			imgTrailer.setTag( "btnTrailer" );
			imgTrailer.setBackgroundResource( trailerButtonRes );
			imgTrailer.setText( R.string.film_trailer_title );
			imgTrailer.setTextColor( 0xFFFFFFFF );
			imgTrailer.setGravity( Gravity.CENTER );
			// Padding is given in raw pixels, not density-independent units.
			imgTrailer.setPadding( 8, 0, 8, 0 );
			LayoutParams lp = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER );
			imgTrailer.setLayoutParams( lp );
			this.addView( imgTrailer );
			imgTrailer.setOnClickListener( this );
		} else {
			// Re-display it
			imgTrailer.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Hides the button rather than removing it, so addTrailerPlayButton can show the same view
	 * again.
	 */
	public void removeTrailerLayer() {
		// Hide it
		if ( imgTrailer != null ) {
			imgTrailer.setVisibility( View.GONE );
		}
	}
}
