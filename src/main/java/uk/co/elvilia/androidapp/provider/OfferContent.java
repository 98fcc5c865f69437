/*
 * Names the authority, paths, MIME types and column names that clients use to reach the Offer
 * table.
 */
package uk.co.elvilia.androidapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the Offer table served by OfferContentProvider.
 * @see OfferContentProvider
 */
public final class OfferContent {

	/**
	 * Authority to use to access the database
	 */
	public static final String AUTHORITY = "uk.co.elvilia.androidapp.provider.OfferContent";

	private OfferContent() {
	}

	public static final class OfferColumns implements BaseColumns {
		private OfferColumns() {
		}
		/**
		 * Item URIs append a numeric offer id to this path.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + OfferContent.AUTHORITY + "/offers");
		/**
		 * getType returns this for the collection URI and CONTENT_ITEM_TYPE for a single-offer
		 * URI.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.uk.co.elvilia.androidapp.offer";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.uk.co.elvilia.androidapp.offer";
		public static final String TITLE = "title";
		public static final String TEXT = "text";
		public static final String IMAGE_URL = "imageURL";
	}
}
