package uk.co.elvilia.androidapp.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.elvilia.androidapp.Constants;

/**
 * The one helper of the app's database. Providers and response handlers share it, so a
 * transaction a handler opens on it also holds the writes it makes through the providers.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "elvilia.db";
	/**
	 * Raising this runs onUpgrade, which drops every table and all stored data, the favourite
	 * films and cinemas included.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * onCreate runs these in order. Each table must also be in TABLES, or an upgrade leaves it in
	 * place and its CREATE TABLE then fails. The ON CONFLICT REPLACE keys make a second insert of
	 * the same pair replace the row: a film listed twice in one What's On response keeps its last
	 * position. Film.favourite defaults to 0 when an insert omits it.
	 */
	private static final String[] CREATE_TABLES = {
		"CREATE TABLE " + Constants.DBTABLE_API_CALL + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE,"
			+ " dataHash TEXT, lastUpdateTS INTEGER)",
		"CREATE TABLE " + Constants.DBTABLE_FILM + " (_id INTEGER PRIMARY KEY, title TEXT, descShort TEXT, genre TEXT,"
			+ " certificate TEXT, halfRating INTEGER, trailerUrl TEXT, posterUrl TEXT, filmAttributes TEXT,"
			+ " sortOrder INTEGER, favourite INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE " + Constants.DBTABLE_FILM_DETAILS + " (_id INTEGER PRIMARY KEY, plot TEXT, rateable INTEGER,"
			+ " imageUrl TEXT, country TEXT, runningTime INTEGER, bbfcRating TEXT, cast TEXT, director TEXT)",
		"CREATE TABLE " + Constants.DBTABLE_FILM_ATTRIBUTE + " (_id INTEGER PRIMARY KEY, name TEXT)",
		// no _id: the film queries join this table and name Film's _id unqualified
		"CREATE TABLE " + Constants.DBTABLE_FILM_WHATSONFILMS + " (filmMasterID INTEGER NOT NULL,"
			+ " whatsOnType INTEGER NOT NULL, position INTEGER, UNIQUE (filmMasterID, whatsOnType) ON CONFLICT REPLACE)",
		// _id is the film id, one row per site
		"CREATE TABLE " + Constants.DBTABLE_FILM_HAS_SITE + " (_id INTEGER NOT NULL, siteId INTEGER NOT NULL,"
			+ " sortOrder INTEGER, UNIQUE (_id, siteId) ON CONFLICT REPLACE)",
		"CREATE TABLE " + Constants.DBTABLE_FILM_OFFERS + " (_id INTEGER PRIMARY KEY, title TEXT, teaser TEXT, text TEXT,"
			+ " terms TEXT, validFrom INTEGER, validTo INTEGER, type TEXT, masterFilmId INTEGER)",
		// only offerId, format and url: read by name from a join with FilmOffers
		"CREATE TABLE " + Constants.DBTABLE_FILM_OFFER_IMAGES + " (offerId INTEGER NOT NULL, format TEXT NOT NULL,"
			+ " url TEXT, UNIQUE (offerId, format) ON CONFLICT REPLACE)",
		"CREATE TABLE " + Constants.DBTABLE_PERFORMANCE + " (_id INTEGER PRIMARY KEY, originalId TEXT, siteId INTEGER,"
			+ " date INTEGER, time TEXT, filmId INTEGER, status TEXT, section TEXT, screenGroup TEXT, screenName TEXT,"
			+ " isPremiere INTEGER NOT NULL DEFAULT 0, sortOrderForFilmTimes INTEGER, sortOrderForFilmsByCinema INTEGER)",
		// _id is the attribute code the performances carry
		"CREATE TABLE " + Constants.DBTABLE_PERFORMANCE_ATTRIBUTE + " (_id TEXT PRIMARY KEY, name TEXT)",
		// _id is the performance id, one row per attribute
		"CREATE TABLE " + Constants.DBTABLE_PERFORMANCE_HAS_ATTRIBUTE + " (_id INTEGER NOT NULL, attributeId TEXT NOT NULL,"
			+ " sortOrder INTEGER, UNIQUE (_id, attributeId) ON CONFLICT REPLACE)",
		"CREATE TABLE " + Constants.DBTABLE_PERFORMANCE_HAS_FILM_ATTRIBUTE + " (_id INTEGER NOT NULL,"
			+ " filmAttributeId TEXT NOT NULL, sortOrder INTEGER, UNIQUE (_id, filmAttributeId) ON CONFLICT REPLACE)",
		"CREATE TABLE " + Constants.DBTABLE_OFFER + " (_id INTEGER PRIMARY KEY, title TEXT, text TEXT, imageURL TEXT)",
		"CREATE TABLE " + Constants.DBTABLE_SITE + " (_id INTEGER PRIMARY KEY, name TEXT, siteAddress1 TEXT, postCode TEXT,"
			+ " latitude REAL, longitude REAL, distanceFromGPS REAL, isLuxe INTEGER NOT NULL DEFAULT 0,"
			+ " isVista INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE " + Constants.DBTABLE_SITE_FAVOURITE + " (_id INTEGER PRIMARY KEY)",
		"CREATE TABLE " + Constants.DBTABLE_SITE_PRIMARY + " (_id INTEGER PRIMARY KEY)",
		"CREATE TABLE " + Constants.DBTABLE_SALES_BANNERS + " (_id INTEGER PRIMARY KEY, validFrom INTEGER, validTo INTEGER,"
			+ " filmMasterId INTEGER, trailerURL TEXT, imageURL TEXT, trackingName TEXT)",
	};

	/**
	 * Every table of CREATE_TABLES. onUpgrade drops them in this order.
	 */
	private static final String[] TABLES = {
		Constants.DBTABLE_API_CALL, Constants.DBTABLE_FILM, Constants.DBTABLE_FILM_DETAILS, Constants.DBTABLE_FILM_ATTRIBUTE,
		Constants.DBTABLE_FILM_WHATSONFILMS, Constants.DBTABLE_FILM_HAS_SITE, Constants.DBTABLE_FILM_OFFERS,
		Constants.DBTABLE_FILM_OFFER_IMAGES, Constants.DBTABLE_PERFORMANCE, Constants.DBTABLE_PERFORMANCE_ATTRIBUTE,
		Constants.DBTABLE_PERFORMANCE_HAS_ATTRIBUTE, Constants.DBTABLE_PERFORMANCE_HAS_FILM_ATTRIBUTE, Constants.DBTABLE_OFFER,
		Constants.DBTABLE_SITE, Constants.DBTABLE_SITE_FAVOURITE, Constants.DBTABLE_SITE_PRIMARY, Constants.DBTABLE_SALES_BANNERS,
	};

	/**
	 * Read and written only under the class lock of getInstance.
	 */
	private static DatabaseHelper instance;

	private final Context appContext;

	/**
	 * The helper of the application context; a new application context gets a new helper.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Compared by identity, so any other application context object builds a new helper.
		if (instance == null || instance.appContext != appContext) {
			instance = new DatabaseHelper(appContext);
		}
		return instance;
	}

	private DatabaseHelper(Context appContext) {
		// A null factory means the default cursor factory.
		super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = appContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs this in a transaction, so a failing statement leaves no partial
		// schema.
		for (String sql : CREATE_TABLES) {
			db.execSQL(sql);
		}
	}

	/**
	 * The data comes back from the API, so the tables are made anew.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the upgrade pass when a table was never created.
		for (String table : TABLES) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}
}
