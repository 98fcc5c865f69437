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

		// The colours are inserted as decimal ints, for example -16777216. CSS does not read these
		// as colours, so the page's default colours apply.
		html = "<html>" +
				"<head>" +
				"<meta charset=\"utf-8\">" +
				"<style type=\"text/css\">" +
				" body { " +
				"color: " + htmlTextColor + "; " +
				"font-size:12px; " +
				"margin:0px; " +
				"padding:16px 16px 0 16px;}" +
				"a { " +
				"color: " + linkTextColor + "; " +
				"text-decoration:none;}" +
				"</style>" +
				"</head>" +
				"<body>" +
				html +
				"</body>" +
				"</html>";

		// With loadData, any '#' or '%' in the content can be misread as URL syntax.
		mWebView.loadData(
				html,
				"text/html", "UTF-8" );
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
