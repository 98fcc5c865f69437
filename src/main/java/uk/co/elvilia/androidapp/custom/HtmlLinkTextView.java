package uk.co.elvilia.androidapp.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import uk.co.elvilia.androidapp.interfaces.HtmlLinkHandler;

/**
 * Simple class to handle text view html links
 */

public class HtmlLinkTextView extends TextView {

	private static final String TAG = HtmlLinkTextView.class.getSimpleName();
	private HtmlLinkHandler handler;

	public HtmlLinkTextView( Context context ) {
		super( context );
		init();
	}

	public HtmlLinkTextView( Context context, AttributeSet attrs ) {
		super( context, attrs );
		init();
	}

	private void init() {
	}

	public void setHandler( HtmlLinkHandler handler ) {
		this.handler = handler;
	}

	/**
	 * Only the first anchor in html is made clickable. If html has no "<a" or "</a>", indexOf
	 * returns -1 and substring throws. The anchor must be written as href="..."> with double
	 * quotes and no other attributes after href.
	 */
	public void setTextHtml( String html, int htmlColor, int linkColor ) {
		// A one-element array lets the anonymous ClickableSpan read the URL, because it can only
		// capture final locals.
		final String[] linkUrl = new String[ 1 ];

		// Find the anchor element
		String anchor = html.substring( html.indexOf( "<a" ), html.indexOf( "</a>" ) + 4 );
		// Get the anchor text
		final String linkText = anchor.substring( anchor.indexOf( "\">" ) + 2, anchor.indexOf( "</a>" ) );
		// Get the url
		linkUrl[ 0 ] = anchor.substring( anchor.indexOf( "href=\"" ) + 6, anchor.indexOf( "\">" ) );

		// Remove the anchor tags only leaving the text
		html = html.replace( anchor, linkText );

		// Setup span object with the html
		SpannableString ss = new SpannableString( html );

		// Click event handler
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick( View widget ) {
				if ( handler != null ) {
					handler.handleLinkClicked( linkUrl[ 0 ], null );
				}
			}
		};

		// Color in another style
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan( linkColor );

		// This is the first occurrence of the link text in the plain string. If the same words
		// appear earlier, the span lands on that earlier text instead.
		int startIndexOfLink = html.indexOf( linkText );

		ss.setSpan( clickableSpan, startIndexOfLink, startIndexOfLink + linkText.length(), 0 );
		ss.setSpan( foregroundColorSpan, startIndexOfLink, startIndexOfLink + linkText.length(), 0 );
		// Bolds the fixed characters 2 to 6 whatever the content. Strings shorter than 7
		// characters make setSpan throw.
		ss.setSpan( new StyleSpan( Typeface.BOLD ), 2, 7, 0 );

		this.setTextColor( htmlColor );
		// Without LinkMovementMethod the ClickableSpan never receives taps.
		this.setMovementMethod( LinkMovementMethod.getInstance() );
		this.setHighlightColor( Color.TRANSPARENT ); // prevent TextView change background when highlight
		this.setText( ss );
	}

}
