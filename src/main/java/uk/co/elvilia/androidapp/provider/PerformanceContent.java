package uk.co.elvilia.androidapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Class representing the COntract for the ContentProvider to
 * access the Performance database using shorthand naming but
 * ensuring no name space conflicts always through an enclosing
 * subclass child of the parent contract.
 * @see BaseContentProvider
 *
 */
public class PerformanceContent {

	
	/**
	 * Authority to use to access the database
	 */
	public static final String AUTHORITY = "uk.co.elvilia.androidapp.provider.PerformanceContent";
	/**
	 * Private Constructor to ensure that this is never instantiated, in keeping
	 * int with its part in the ContentProview Contract pattern.
	 */
	private PerformanceContent() {
		// Stub Constructor Signature Only 
	}
	/**
	 *
	 * Subclass representing the actual table fields or columns in 
	 * the database, it cannot be instantiated, used or overridden.
	 */
	public static final class PerformanceAttributeColumns implements BaseColumns {
		/**
		 * private constructor to prevent use from other classes
		 */
		private PerformanceAttributeColumns() {
			// private ensures that this isn't accessible anywhere else 
		}
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + PerformanceContent.AUTHORITY + "/performanceattributes");
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String NAME = "name";
	}	
	/**
	 *
	 * Subclass representing the actual table fields or columns in 
	 * the database, it cannot be instantiated, used or overridden.
	 */
	public static final class PerformanceColumns implements BaseColumns {
		/**
		 * private constructor to prevent use from other classes
		 */
		private PerformanceColumns() {
			// private ensures that this isn't accessible anywhere else 
		}
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + PerformanceContent.AUTHORITY + "/performances");
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String ORIGINAL_ID = "originalId";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String SCREEN_GROUP = "screenGroup";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String SITE_ID = "siteId";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String TIME = "time";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String IS_PREMIERE = "isPremiere";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String SECTION = "section";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String SCREEN_NAME = "screenName";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String DATE = "date";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String FILM_ID = "filmId";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String STATUS = "status";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String SORT_ORDER_FOR_FILM_TIMES = "sortOrderForFilmTimes";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String SORT_ORDER_FOR_FILMS_BY_CINEMA = "sortOrderForFilmsByCinema";
	}
	/**
	 *
	 * Subclass representing the actual table fields or columns in 
	 * the database, it cannot be instantiated, used or overridden.
	 */
	public static final class PerformanceHasAttributeColumns implements BaseColumns {
		/**
		 * private constructor to prevent use from other classes
		 */
		private PerformanceHasAttributeColumns() {
			// private ensures that this isn't accessible anywhere else 
		}
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String SORT_ORDER = "sortOrder";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String DEFAULT_SORT_ORDER = SORT_ORDER + " ASC";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String ATTRIBUTE_ID = "attributeId";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + PerformanceContent.AUTHORITY + "/performancehasattributes");
	}
	/**
	 *
	 * Subclass representing the actual table fields or columns in 
	 * the database, it cannot be instantiated, used or overridden.
	 */
	public static final class PerformanceHasFilmAttributeColumns implements BaseColumns {
		/**
		 * private constructor to prevent use from other classes
		 */
		private PerformanceHasFilmAttributeColumns() {
			// private ensures that this isn't accessible anywhere else 
		}
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String SORT_ORDER = "sortOrder";
		
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String DEFAULT_SORT_ORDER = SORT_ORDER + " ASC";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final String FILM_ATTRIBUTE_ID = "filmAttributeId";
		/**
		 * All values to be passed in and returned by the content provider queries
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + PerformanceContent.AUTHORITY + "/performancehasfilmattributes");
	}
}
