/*
 * Callback receiving a clicked link's URL and a web-view title.
 */
package uk.co.elvilia.androidapp.interfaces;

public interface HtmlLinkHandler {
	public void handleLinkClicked (String linkUrl, String webViewTitle );
}
