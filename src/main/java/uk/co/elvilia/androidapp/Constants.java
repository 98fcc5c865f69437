/*
 * Central store of keys, codes, table names, refresh intervals and URL templates for the app. The
 * API, booking, webview and policy URL templates begin with a "%s" host placeholder, so callers
 * pass them through formatLocationApiUrl, formatLocationApiUrlWithParams or formatLocationMobiUrl.
 * Those methods read the location chosen in ELVILIAApplication and insert the UK or Irish host.
 * Host defaults come from system properties, read once when the class initializes. The URL_OLS_*
 * values are joined to the mobi host at that point and hold no placeholder.
 */
package uk.co.elvilia.androidapp;

public final class Constants {

    //region MISC CONSTANTS
    public static final String APPINIT_FAILED = "AppInitFailed";
    public static final String NO_INTERNET_CONNECTION = "NoInternetConnection";
    //endregion

    // region Current API overview
    // Full URL scheme:
    // rootURL / API_VERSION / baseURL / APIname / params
    /*
    API ROOT URLs:
        API:    {host}/android-3.7.1/
    API BASE URLs:
        API:    api/
        OPC:    webview/
        BOOKING: booking_standard/
    API NAMEs:
        - see below (API_URL_)
    API PARAMs:
        - see below
    */
    // endregion

    //region UPDATE INTERVALS FOR API calls
    public static final long MAX_LIFETIME_FOR_API_CALL_ENTRIES = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/ * 24 /*h*/* 14 /*d*/;
    /**
     * Each interval is in milliseconds. The 1000L literal makes the whole product a long, e.g.
     * 1000 * 60 * 60 * 3 = 10,800,000 ms for three hours.
     */
    public static final long UPDATE_INTERVAL_FOR_CALL_ALL_CINEMAS = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/  * 3 /*h*/;
    /**
     * Seven days is 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, the longest refresh interval here.
     * It is still shorter than the 14-day entry lifetime above it (1,209,600,000 ms).
     */
    public static final long UPDATE_INTERVAL_FOR_CALL_ALL_CURRENT_ACTIVE_FILMS = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/ * 24 /*h*/* 7 /*d*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_FILM_ATTRIBUTES = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/  * 3 /*h*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_PERFORMANCE_ATTRIBUTES = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/  * 3 /*h*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_GET_OFFERS = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/  * 3 /*h*/;
    /**
     * Fifteen minutes, 900,000 ms.
     */
    public static final long UPDATE_INTERVAL_FOR_CALL_GET_REWARDS = 1000L /*ms*/* 60 /*s*/ * 15 /*m*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_FILM_DETAILS = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/  * 3 /*h*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_FILM_DETAILS_WITH_CINEMAS = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/  * 3 /*h*/;
    /**
     * One minute, 60,000 ms, the shortest interval in the region. This value and the
     * films-by-cinema value below both use it.
     */
    public static final long UPDATE_INTERVAL_FOR_CALL_FILM_TIMES = 1000L /*ms*/* 60 /*s*/ * 1 /*m*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_FILMS_BY_CINEMA = 1000L /*ms*/* 60 /*s*/ * 1 /*m*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_GET_SALES_BANNERS = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/  * 3 /*h*/;
    /**
     * Thirty minutes, 1,800,000 ms, shared by all four "what's on" lists.
     */
    public static final long UPDATE_INTERVAL_FOR_CALL_GET_WHATSON_NEW = 1000L /*ms*/* 60 /*s*/ * 30 /*m*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_GET_WHATSON_TOP = 1000L /*ms*/* 60 /*s*/ * 30 /*m*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_GET_WHATSON_SOON = 1000L /*ms*/* 60 /*s*/ * 30 /*m*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_GET_WHATSON_RECOMMENDED = 1000L /*ms*/* 60 /*s*/ * 30 /*m*/;
    public static final long UPDATE_INTERVAL_FOR_CALL_VERSION_UPDATE = 1000L /*ms*/* 60 /*s*/ * 60 /*m*/ * 3 /*h*/;
    //endregion

    private static final String API_ROOTURL = "%s/android-3.7.1/";
    /**
     * Name of a request parameter, not a value; it goes into API calls under this key.
     */
    public static final String API_DATA_HASH_PARAM = "dataHash";
    public static final String API_KEY = "0.1";
    public static final String API_BASEURL = Constants.API_ROOTURL + "api/";
    /**
     * Booking and OPC bases share the same versioned root as the API base and differ only in the
     * last path segment.
     */
    public static final String BOOKING_BASEURL = Constants.API_ROOTURL + "booking_standard/";
    public static final String OPC_BASEURL = Constants.API_ROOTURL + "webview/";

    private static final String WEBVIEW_ROOTURL = "%s/";
    /**
     * Base for local help pages. It adds "webviews/" after the host, unlike the policy pages
     * below, which sit directly under the root.
     */
    public static final String WEBVIEW_BASEURL = WEBVIEW_ROOTURL + "webviews/";
    public static final String URL_CONTACT_US_PATH = "contact-us.html";
    public static final String URL_HELP_PATH = "help-android.html";
    public static final String URL_BOOKING_TERMS_AND_CONDITIONS_PATH = "privacy-and-legal/ticket-purchase-terms-and-conditions/?headless=1";
    public static final String URL_PRIVACY_POLICY_PATH = "privacy-and-legal/privacy-policy/?headless=1";
    public static final String URL_TERMS_AND_CONDITIONS_PATH = "privacy-and-legal/terms-of-use/?headless=1";
    public static final String URL_OPC_TERMS_AND_CONDITIONS_PATH = "privacy-and-legal/premiere-club-card-terms-and-conditions/?headless=1";
    public static final String URL_OTHER_POLICIES_PATH = "privacy-and-legal/general-admission-terms/?headless=1";
    public static final String URL_OPC_POINTS_INFO_PATH = "points-info.html";
    public static final String URL_OPC_SUMMARY_PATH = "elvilia-premiere-club/scheme-summary/?headless=1";
    public static final String URL_CONTACT_US = WEBVIEW_BASEURL + URL_CONTACT_US_PATH;
    public static final String URL_HELP = WEBVIEW_BASEURL + URL_HELP_PATH;
    /**
     * Policy and terms pages are built from WEBVIEW_ROOTURL, giving
     * "{host}/privacy-and-legal/...?headless=1". They still need the host inserted by one of the
     * format methods.
     */
    public static final String URL_BOOKING_TERMS_AND_CONDITIONS = WEBVIEW_ROOTURL + URL_BOOKING_TERMS_AND_CONDITIONS_PATH;
    public static final String URL_PRIVACY_POLICY = WEBVIEW_ROOTURL + URL_PRIVACY_POLICY_PATH;
    public static final String URL_TERMS_AND_CONDITIONS = WEBVIEW_ROOTURL + URL_TERMS_AND_CONDITIONS_PATH;
    public static final String URL_OPC_TERMS_AND_CONDITIONS = WEBVIEW_ROOTURL + URL_OPC_TERMS_AND_CONDITIONS_PATH;
    public static final String URL_OTHER_POLICIES = WEBVIEW_ROOTURL + URL_OTHER_POLICIES_PATH;
    public static final String URL_OPC_POINTS_INFO = WEBVIEW_BASEURL + URL_OPC_POINTS_INFO_PATH;
    public static final String URL_OPC_SUMMARY = WEBVIEW_ROOTURL + URL_OPC_SUMMARY_PATH;

    /**
     * System.getProperty is evaluated once during class initialization. A property set after
     * Constants is first used does not change these hosts, and the literal is used when the
     * property is absent.
     */
    private static final String API_HOSTURL = System.getProperty("elvilia.api.host", "https://api.cinemas-uk.example");
    private static final String API_HOSTURL_IRE = System.getProperty("elvilia.api.host.ire", "https://api.cinemas-ie.example");
    private static final String MOBI_HOSTURL = System.getProperty("elvilia.mobi.host", "https://mobi.cinemas-uk.example");
    private static final String MOBI_HOSTURL_IRE = System.getProperty("elvilia.mobi.host.ire", "https://mobi.cinemas-ie.example");
    public static final String URL_OLS_INIT_PATH = "init/";
    public static final String URL_OLS_CONFIRMATION_PATH = "confirmation/";
    public static final String URL_OLS_BASEURL = MOBI_HOSTURL + "/booking/";
    public static final String URL_OLS_INIT = URL_OLS_BASEURL + URL_OLS_INIT_PATH;
    public static final String URL_OLS_CONFIRMATION = URL_OLS_BASEURL + URL_OLS_CONFIRMATION_PATH;

    /**
     * The format methods test only for ire; every other value, currently just uk, gets the default
     * host.
     */
    public enum APP_LOCATION {
        uk,
        ire
    }

    /**
     * Fills a template with exactly one host argument. Any template with more than one format
     * specifier makes String.format throw MissingFormatArgumentException, so such templates go
     * through formatLocationApiUrlWithParams.
     */
    public static String formatLocationApiUrl(String format) {
        String hostUrl = API_HOSTURL;
        // The chosen location must be non-null, since equals is called on it directly.
        APP_LOCATION currentLocation = ELVILIAApplication.getInstance().getChoosenLocation();
        if (currentLocation.equals(APP_LOCATION.ire)) {
            hostUrl = API_HOSTURL_IRE;
        }
        return String.format(format, hostUrl);
    }

    public static String formatLocationApiUrlWithParams(String format, Object... formatParams) {
        // One slot more than the caller passed, reserved at index 0 for the host.
        Object[] params = new Object[formatParams.length + 1];
        String hostUrl = API_HOSTURL;
        APP_LOCATION currentLocation = ELVILIAApplication.getInstance().getChoosenLocation();
        if (currentLocation.equals(APP_LOCATION.ire)) {
            hostUrl = API_HOSTURL_IRE;
        }
        params[0] = hostUrl;
        int i = 1;
        // Copies in order starting at index 1, keeping the caller's argument order after the host.
        for (Object o : formatParams)
            params[i++] = o;
        // The array is passed as the varargs array itself, so String.format sees host plus each
        // parameter as separate arguments.
        return String.format(format, params);
    }

    /**
     * Same selection as formatLocationApiUrl, but chooses between the mobi hosts, for templates
     * whose host differs from the API host.
     */
    public static String formatLocationMobiUrl(String format) {
        String hostUrl = MOBI_HOSTURL;
        APP_LOCATION currentLocation = ELVILIAApplication.getInstance().getChoosenLocation();
        if (currentLocation.equals(APP_LOCATION.ire)) {
            hostUrl = MOBI_HOSTURL_IRE;
        }
        return String.format(format, hostUrl);
    }

    //region SITEDIST CONSTANTS
    public static final String PREF_SITEDIST_LASTTS = "SiteDistLastTS";
    /**
     * Preference keys under which the last site-distance timestamp and location are stored.
     */
    public static final String PREF_SITEDIST_LASTLOC = "SiteDistLastLoc";
    public static final int SITEDIST_MSG_NOTIFY = 9000;

    /* Sitedist update configuration */
    // Minimum time between two location updates
    public static final int SITEDIST_LOCUPDATE_MINTIME_MS = 1000//ms/sec
            * 60//sec/min
            * 5;//min/update
    // Minimum permanent distance between two location updates
    public static final float SITEDIST_LOCUPDATE_MINDIST_METERS = 500;
    // Time needed to pass away before make a next update of site distances should be done
    public static long SITEDIST_DELAY_REQUIRED = 1000//ms/sec
            * 60//sec/min
            * 20;//min/dist
    /**
     * Half the location-update minimum distance, 500 * 0.5 = 250 meters. The refresh threshold is
     * therefore smaller than the distance between location updates.
     */
    public static final float SITEDIST_REFRESH_MINDIST_METERS = (float) (SITEDIST_LOCUPDATE_MINDIST_METERS * 0.5);
    //endregion

    //region intents and bundle keys
    public static final String EXTRA_FILM_ID = "filmID";
    /**
     * Intent extra keys; senders and receivers must use the same constant so the lookup key
     * matches.
     */
    public static final String EXTRA_CINEMA_ID = "cinemaID";
    public static final String EXTRA_PERFORMANCE_ID = "performanceID";
    public static final String EXTRA_UPDATESERVICE_MSG_TEXT = "MsgText";
    public static final String EXTRA_UPDATESERVICE_MSG_HEADER = "MsgHeader";
    public static final String EXTRA_UPDATESERVICE_STATUS = "Status";
    public static final String EXTRA_UPDATESERVICE_TARGET_ID = "TargetId";
    public static final String EXTRA_UPDATESERVICE_ORIGINTENT = "OrigIntent";
    public static final String EXTRA_TRAILER_URL = "trailerURL";

    /**
     * Broadcast or intent action names, paired start/end for the booking and OPC join flows.
     */
    public static final String ACTION_APPINIT_STATUS = "appinit_status";
    public static final String ACTION_FILMDETAIL_STATUS = "filmdetail_status";
    public static final String ACTION_SALES_BANNER_STATUS = "sales_banner_status";
    public static final String ACTION_RESTART_OPC_JOIN = "restartOPCJoin";
    public static final String ACTION_END_OF_OPC_JOIN = "endOfOPCJoin";
    public static final String ACTION_RESTART_BOOKING = "restartBooking";
    public static final String ACTION_END_OF_BOOKING = "endOfBooking";

    /**
     * Keys for the URL, title, inline content and JavaScript flag handed to a webview screen.
     */
    public static final String EXTRA_WEBVIEW_URL = "webviewURL";
    public static final String EXTRA_WEBVIEW_TITLE = "webviewTitle";
    public static final String EXTRA_WEBVIEW_CONTENT = "webviewContent";
    public static final String EXTRA_WEBVIEW_ENABLE_JS = "enableJS";
    //endregion

    //region INTENT REQUEST/RESULT CODES
    public static final int TICKET_LIST_RELOAD = 1001;
    /**
     * Request and result codes must stay distinct from each other so onActivityResult can tell
     * them apart.
     */
    public static final int REQUEST_CODE_FILM_INFO = 1002;
    public static final int RESULT_CODE_FINISH_WITH_ERROR = 1003;
    //endregion

    //region ELVILIA PREFERENCES
    public static final String PREFS_LOCATION = "appLocation";

    /**
     * Shared-preference keys for app-wide settings; changing a string orphans values already saved
     * under the old key.
     */
    public static final String PREFS_VERSION_UPDATE_INFO = "versionUpdateInfo";
    public static final String PREFS_VERSION_REMINDER_INFO = "VersionReminderInfo";

    public static final String PREFS_SALES_BANNER_TIMESTAMP = "salesBannerTimestamp";
    //endregion

    //region CUSTOMER DATA PROFILE PREFERENCES
    public static final String CUSTOMER_PREFS_EMAIL = "email";
    /**
     * Keys for the stored customer profile. Renaming any of them makes previously saved data
     * unreachable.
     */
    public static final String CUSTOMER_PREFS_EMAIL_CONFIRM = "emailConfirm";
    public static final String CUSTOMER_PREFS_PASSWORD = "password";
    public static final String CUSTOMER_PREFS_TITLE = "title";
    public static final String CUSTOMER_PREFS_FIRSTNAME = "firstname";
    public static final String CUSTOMER_PREFS_LASTNAME = "lastname";
    public static final String CUSTOMER_PREFS_HOUSE = "houseNoOrName";
    public static final String CUSTOMER_PREFS_STREET = "street";
    public static final String CUSTOMER_PREFS_CITY = "cityOrTown";
    public static final String CUSTOMER_PREFS_POSTCODE = "postcode";
    public static final String CUSTOMER_PREFS_PHONE = "phone";
    public static final String CUSTOMER_PREFS_DOB = "dob";
    public static final String CUSTOMER_PREFS_USERNAME = "username";
    public static final String CUSTOMER_PREFS_CINEMA_ID = "cinemaId";
    public static final String CUSTOMER_PREFS_FILMTIMES = "filmtimes";
    public static final String CUSTOMER_PREFS_OFFERS = "offers";
    public static final String CUSTOMER_PREFS_ACCESS_TOKEN = "accessToken";
    public static final String CUSTOMER_PREFS_OPC_PACKAGE = "opcPackage";
    public static final String CUSTOMER_PREFS_OPC_CARD = "customerCardId";
    //endregion

    //region BITMAP DOWNLOAD
    public static final int MSG_BITMAP_LOADED = 75301;
    /**
     * Message codes for bitmap download results: 75301 for loaded, 75300 for error.
     */
    public static final int MSG_BITMAP_ERROR = 75300;
    //endregion

    //region DATABASE TABLES
    public static final String DBTABLE_API_CALL = "ApiCall";
    /**
     * Table names shared by the database layer; DBTABLE_API_CALL is the table whose entries the
     * lifetime and interval constants above refer to.
     */
    public static final String DBTABLE_FILM = "Film";
    public static final String DBTABLE_FILM_ATTRIBUTE = "FilmAttribute";
    public static final String DBTABLE_FILM_DETAILS = "FilmDetails";
    public static final String DBTABLE_FILM_HAS_SITE = "FilmHasSite";
    public static final String DBTABLE_PERFORMANCE = "Performance";
    public static final String DBTABLE_OFFER = "Offer";
    public static final String DBTABLE_FILM_WHATSONFILMS = "WhatsOnFilms";
    public static final String DBTABLE_PERFORMANCE_ATTRIBUTE = "PerformanceAttribute";
    public static final String DBTABLE_PERFORMANCE_HAS_ATTRIBUTE = "PerformanceHasAttribute";
    public static final String DBTABLE_PERFORMANCE_HAS_FILM_ATTRIBUTE = "PerformanceHasFilmAttribute";

    public static final String DBTABLE_FILM_OFFERS = "FilmOffers";
    public static final String DBTABLE_FILM_OFFER_IMAGES = "FilmOfferImages";
    public static final String DBTABLE_SITE = "Site";
    public static final String DBTABLE_SITE_FAVOURITE = "SiteFavourite";
    public static final String DBTABLE_SITE_PRIMARY = "SitePrimary";
    public static final String DBTABLE_SALES_BANNERS = "SalesBanners";
    //endregion

    //region FRAGMENT CONSTANTS
    public static final String SECTION_ALPHA_UNSELECTED = "44";
    /**
     * Alpha strings written as two hex digits, selected "FF" and unselected "44".
     */
    public static final String SECTION_ALPHA_SELECTED = "FF";
    /**
     * Upper bound of tickets per booking, 9.
     */
    public static final int TICKET_MAXIMUM = 9;
    /**
     * Password length must lie between 6 and 20 characters inclusive.
     */
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int PASSWORD_MAX_LENGTH = 20;
    //endregion

    //region DEFAULT BRAND INFO
    public static final int OPC_PACKAGE1 = 11;
    /**
     * Three OPC package identifiers with consecutive values 11, 12 and 13.
     */
    public static final int OPC_PACKAGE2 = 12;
    public static final int OPC_PACKAGE3 = 13;

    // specific premiere club
    public static final Integer PREMIERE_CINEMA = 105;

    // general premiere club cinema info (stored inside App shared prefs)
    public static final String PREFS_PREMIERE_CINEMA = "isPremiereCinema";
    public static final String PREFS_PREMIERE_INFO_DISPLAYED = "premiereInfoDisplayed";
    // specific luxe restaurant
    public static final String PREFS_LUXE_CINEMA = "isLuxeCinema";
    public static final String PREFS_LUXE_INFO_DISPLAYED = "luxeInfoDisplayed";
    // specific Vista cinemas
    public static final String PREFS_VISTA_CINEMA = "isVistaCinema";
    //endregion

    //region BITMAP FOR QRCODE OPC
    public static final String BITMAP_OPC_CARD_BARCODE_FILE_NAME = "opc_card_barcode_%s.png";
    //endregion

    //region API URLs
    public static final String API_URL_VERSION_UPDATE = Constants.API_BASEURL + "update";
    /**
     * Every API URL below inherits the host "%s" from API_BASEURL. Those with no further
     * placeholders can use formatLocationApiUrl.
     */
    public static final String API_URL_ALL_CINEMAS = Constants.API_BASEURL + "all-cinemas";
    public static final String API_URL_ALL_CURRENT_ACTIVE_FILMS = Constants.API_BASEURL + "all-current-active-films";
    public static final String API_URL_FILM_ATTRIBUTES = Constants.API_BASEURL + "film-attributes";
    public static final String API_URL_PERFORMANCE_ATTRIBUTES = Constants.API_BASEURL + "performance-attributes";
    public static final String API_URL_GET_OFFERS = Constants.API_BASEURL + "get-offers";
    /**
     * One placeholder after the host, the card id, so it must go through
     * formatLocationApiUrlWithParams with one argument.
     */
    public static final String API_URL_OPC_CARD_BARCODE = Constants.API_BASEURL + "get-opc-barcode/cCardId/%s";
    /**
     * Three placeholders after the host, so formatLocationApiUrlWithParams needs exactly three
     * arguments for this URL.
     */
    public static final String API_URL_FILMS_BY_CINEMA = Constants.API_BASEURL + "films-by-cinema/s/%s/%s/%s/groupBy/screen";
    /**
     * Two placeholders after the host, filled in the order m then s.
     */
    public static final String API_URL_FILM_TIMES = Constants.API_BASEURL + "film-times/m/%s/s/%s";
    /**
     * One placeholder after the host, the value after "m/".
     */
    public static final String API_URL_FILM_DETAILS = Constants.API_BASEURL + "film-details/m/%s";
    public static final String API_URL_FILM_DETAILS_WITH_CINEMAS = Constants.API_BASEURL + "film-details-with-cinemas/m/%s";
    public static final String API_URL_RATEAFILM = Constants.API_BASEURL + "rate-a-film";
    public static final String API_URL_GET_WHATSON_NEW = Constants.API_BASEURL + "new-films";
    public static final String API_URL_GET_WHATSON_SOON = Constants.API_BASEURL + "coming-soon-films";
    public static final String API_URL_GET_WHATSON_TOP = Constants.API_BASEURL + "top-films";
    public static final String API_URL_GET_WHATSON_RECOMMENDED = Constants.API_BASEURL + "recommended-films";
    public static final String API_URL_GET_REWARDS = Constants.API_BASEURL + "get-rewards";
    public static final String API_URL_GET_SALES_BANNERS = Constants.API_BASEURL + "get-sales-banner";
    /**
     * Built on OPC_BASEURL, so it resolves under "{host}/android-3.7.1/webview/".
     */
    public static final String OPC_URL_JOIN_PAYMENT_DETAILS = Constants.OPC_BASEURL + "join-opc-payment";
    /**
     * Booking endpoints resolve under "{host}/android-3.7.1/booking_standard/" and take no extra
     * path parameters.
     */
    public static final String BOOKING_URL_INIT = Constants.BOOKING_BASEURL + "booking-init";
    public static final String BOOKING_URL_UNSELECT_SEATS = Constants.BOOKING_BASEURL + "reset-seat-selection";
    public static final String BOOKING_URL_CHECK_USER_DETAILS = Constants.BOOKING_BASEURL + "checkuserdetails";
    public static final String BOOKING_URL_SELECT_SEATS = Constants.BOOKING_BASEURL + "selectseats";

    //endregion
}
