package uk.co.elvilia.androidapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the film tables served by FilmContentProvider; the paths are those of its
 * UriMatcher.
 * @see FilmContentProvider
 */
public final class FilmContent {

	/**
	 * Authority to use to access the database
	 */
	public static final String AUTHORITY = "uk.co.elvilia.androidapp.provider.FilmContent";

	/**
	 * Constants only.
	 */
	private FilmContent() {
	}

	/**
	 * Table Film, _id = film master id.
	 */
	public static final class FilmColumns implements BaseColumns {
		private FilmColumns() {
		}
		/**
		 * _id here is the film master id the What's On rows refer to as filmMasterID.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + FilmContent.AUTHORITY + "/films");
		/**
		 * 1 for a favourite film, else 0
		 */
		public static final String FAVOURITE = "favourite";
	}

	/**
	 * Table FilmDetails, _id = film id.
	 */
	public static final class FilmDetailsColumns implements BaseColumns {
		private FilmDetailsColumns() {
		}
		public static final Uri CONTENT_URI = Uri.parse("content://" + FilmContent.AUTHORITY + "/filmdetails");
	}

	/**
	 * Table FilmAttribute.
	 */
	public static final class FilmAttributeColumns implements BaseColumns {
		private FilmAttributeColumns() {
		}
		public static final Uri CONTENT_URI = Uri.parse("content://" + FilmContent.AUTHORITY + "/filmattributes");
	}

	/**
	 * Table WhatsOnFilms (filmMasterID, whatsOnType, position).
	 */
	public static final class WhatsOnFilmColumns implements BaseColumns {
		private WhatsOnFilmColumns() {
		}
		/**
		 * This table has no _id column, so the inherited _ID does not apply. Rows are keyed by
		 * (filmMasterID, whatsOnType).
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + FilmContent.AUTHORITY + "/whatsonfilm");
	}

	/**
	 * Table FilmHasSite, _id = film id, one row per site.
	 */
	public static final class FilmHasSiteColumns implements BaseColumns {
		private FilmHasSiteColumns() {
		}
		/**
		 * _id repeats once per site, so it is not unique on its own; (_id, siteId) is.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + FilmContent.AUTHORITY + "/filmhassites");
	}

	/**
	 * Table FilmOffers.
	 */
	public static final class FilmOffers implements BaseColumns {
		private FilmOffers() {
		}
		public static final Uri CONTENT_URI = Uri.parse("content://" + FilmContent.AUTHORITY + "/filmoffers");
		/**
		 * The offers joined with all their images
		 */
		public static final Uri CONTENT_URI_WITH_IMAGES = Uri.parse("content://" + FilmContent.AUTHORITY + "/filmofferswithimages");
	}

	/**
	 * Table FilmOfferImages (offerId, format, url).
	 */
	public static final class FilmOfferImages implements BaseColumns {
		private FilmOfferImages() {
		}
		/**
		 * No _id column either. offerId links an image to FilmOffers._id, and (offerId, format) is
		 * unique.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + FilmContent.AUTHORITY + "/filmofferimages");
	}
}
