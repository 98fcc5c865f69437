package uk.co.elvilia.androidapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the cinema tables Site, SitePrimary and SiteFavourite served by
 * SiteContentProvider.
 * @see SiteContentProvider
 */
public final class SiteContent {

	/**
	 * Authority to use to access the database
	 */
	public static final String AUTHORITY = "uk.co.elvilia.androidapp.provider.SiteContent";

	private SiteContent() {
	}

	/**
	 * Table Site, _id = site id. A query of CONTENT_URI joins SitePrimary and SiteFavourite and,
	 * with a null projection, returns Site.* plus PRI_ID and FAV_ID.
	 */
	public static final class SiteColumns implements BaseColumns {
		private SiteColumns() {
		}
		/**
		 * One row per site. SitePrimary and SiteFavourite are keyed by _id, so each join matches
		 * at most one row.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + SiteContent.AUTHORITY + "/sites");
		/**
		 * The mark tables have no MIME type: getType throws for their URIs.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.uk.co.elvilia.androidapp.site";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.uk.co.elvilia.androidapp.site";
		/**
		 * Column names of Site. A query with a null projection returns them unqualified through
		 * Site.*.
		 */
		public static final String NAME = "name";
		public static final String SITE_ADDRESS1 = "siteAddress1";
		public static final String POST_CODE = "postCode";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		/**
		 * Distance from the last location, null until calculated
		 */
		public static final String DISTANCE_FROM_GPS = "distanceFromGPS";
		/**
		 * 1 for a cinema with a luxe restaurant, else 0
		 */
		public static final String IS_LUXE = "isLuxe";
		/**
		 * 1 for a Vista cinema, else 0
		 */
		public static final String IS_VISTA = "isVista";
		/**
		 * The site's id when it is the primary cinema, else null
		 */
		public static final String PRI_ID = "priID";
		/**
		 * The site's id when it is a favourite, else null
		 */
		public static final String FAV_ID = "favID";
	}

	/**
	 * Table SitePrimary: one row, the selected cinema's id.
	 */
	public static final class SitePrimaryColumns implements BaseColumns {
		private SitePrimaryColumns() {
		}
		public static final Uri CONTENT_URI = Uri.parse("content://" + SiteContent.AUTHORITY + "/siteprimary");
	}

	/**
	 * Table SiteFavourite: the ids of the favourite cinemas.
	 */
	public static final class SiteFavouriteColumns implements BaseColumns {
		private SiteFavouriteColumns() {
		}
		/**
		 * A site is a favourite while its id has a row here.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + SiteContent.AUTHORITY + "/sitefavourites");
	}
}
