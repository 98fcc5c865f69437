package uk.co.elvilia.androidapp.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import uk.co.elvilia.androidapp.interfaces.HtmlLinkHandler;

/**
 * Wrapped web view used to display html in a native way
 */

public class WrappedWebView extends FrameLayout {

	private static final String TAG = WrappedWebView.class.getSimpleName();
	private WebView mWebView;
	private String mLinkContent;
	private HtmlLinkHandler handler;

	public WrappedWebView( Context context, AttributeSet attr ) {
		super( context, attr );
		init( context );
	}

	public WrappedWebView( Context context ) {
		super( context );
		init( context );
	}

	public void setHandler( HtmlLinkHandler handler ) {
		this.handler = handler;
	}

	public void setText( String  html, int htmlTextColor, int linkTextColor ) {

		// The colours are written as #RRGGBB, for example -16777216 as #000000; alpha is dropped.
		html = "<html>" +
				"<head>" +
				"<meta charset=\"utf-8\">" +
				"<style type=\"text/css\">" +
				" body { " +
				"color: " + String.format("#%06X", 0xFFFFFF & htmlTextColor) + "; " +
				"font-size:12px; " +
				"margin:0px; " +
				"padding:16px 16px 0 16px;}" +
				"a { " +
				"color: " + String.format("#%06X", 0xFFFFFF & linkTextColor) + "; " +
				"text-decoration:none;}" +
				"</style>" +
				"</head>" +
				"<body>" +
				html +
				"</body>" +
				"</html>";

		// loadDataWithBaseURL takes the page as it is, so a '#' or '%' in it is not read as URL syntax.
		mWebView.loadDataWithBaseURL( null,
				html,
				"text/html", "UTF-8", null );
	}

	public void setLinkContent( String linkContent ) {
		this.mLinkContent = linkContent;
	}

	private void init( Context context ) {

		mWebView = new WebView( context );
		mWebView.setScrollContainer( false );
		mWebView.setBackgroundColor( Color.TRANSPARENT ); // prevent WebView change background when highlight
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		// This overwrites the layout params the parent supplied from XML with RelativeLayout
		// params.
		this.setLayoutParams( lp );
		mWebView.setLayoutParams( lp );

		// Set click handling
		mWebView.setWebViewClient( new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url ) {

				if ( handler != null ) {
					handler.handleLinkClicked( url, mLinkContent );
				}
				return true;
			}
		} );

		this.addView( mWebView );
	}
}
