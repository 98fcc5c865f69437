package uk.co.elvilia.androidapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class representing the contract for access to the SalesBanners
 * database.  Using shortened naming where possible to keep things
 * as simple as possible.
 * @see BaseContentProvider
 *
 */
public class SalesBannerContent {
	
	/**
	 * Authority for access to the database
	 */
	public static final String AUTHORITY = "uk.co.elvilia.androidapp.provider.SalesBannerContent";
	/**
	 * Private constructor to ensure that
	 * this class is never instantiated
	 */
	private SalesBannerContent() {
		
	}
	/**
	 * Columns of the sales banner table, has a private
	 * constructor so cannot be instantiated.
	 * @see BaseColumns
	 */
	public static final class SalesBannerColumns implements BaseColumns {
		/**
		 * Private constructor to ensure that
		 * this class is never instantiated
		 */
		private SalesBannerColumns() {
			
		}
		/**
		 * Uri to use for accesing this teable 
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + SalesBannerContent.AUTHORITY + "/salesbanners");
		/**
		 * Used in the content provider request to check for data access 
		 * by type of data
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.uk.co.elvilia.androidapp.salesbanner";
		/**
		 * Used in the content provider request to check for data access 
		 * by type of data
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.uk.co.elvilia.androidapp.salesbanner";
		/**
		 * For querying the dabase for sales banners
		 */
		public static final String DEFAULT_SORT_ORDER = BaseColumns._ID + " ASC";
		/**
		 * Valid From date column
		 */
		public static final String FROM = "validFrom";
		/**
		 * Trailer url column
		 */
		public static final String TRAILER_URL = "trailerURL";
		/**
		 * Tracking name column
		 */
		public static final String TRACKING_NAME = "trackingName";
		/**
		 * Image url column
		 */
		public static final String IMAGE_URL = "imageURL";
		/**
		 * Film master id column used for mapping to other data
		 */
		public static final String FILM_MASTER_ID = "filmMasterId";
		/**
		 * Valid To date column
		 */
		public static final String TO = "validTo";
		
	}
	
}
