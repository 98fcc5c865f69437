/*
 * Builds a film offer from a JSON object, turning its two date strings into epoch milliseconds and
 * its "images" object into FilmOfferImage entries keyed by format. toContentValues writes only the
 * scalar fields, so images must be stored separately through their own toContentValues. hasImages
 * reports whether any supported image survived parsing.
 */
package uk.co.elvilia.androidapp.model;

import android.content.ContentValues;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FilmOffer {
    public int id;
    public String title;
    public String teaser;
    public String text;
    public String terms;
    public long validFrom;
    public long validTo;
    public String type;
    public int masterFilmId;
    public ArrayList<FilmOfferImage> images;

    public FilmOffer(JSONObject data) {
        this.id = data.optInt("id");
        this.title = data.optString("title");
        this.teaser = data.optString("teaser");
        this.text = data.optString("text");
        this.terms = data.optString("terms");
        // optString gives "" for a missing key, and parsing "" fails, so an absent or malformed
        // date becomes 0.
        this.validFrom = convertDateString(data.optString("validFrom"));
        this.validTo = convertDateString(data.optString("validTo"));
        this.type = data.optString("type");
        this.masterFilmId = data.optInt("masterFilmId");

        Log.d("FilmOffer", "parsing images:"+this.id);
        try
        {
            // getJSONObject throws when "images" is absent or not an object; the catch then leaves
            // images null rather than empty.
            JSONObject images = data.getJSONObject("images");
            Log.d("FilmOffer", "parsing images:"+images.keys());
            this.images = new ArrayList<FilmOfferImage>();
            Iterator<String> i = images.keys();
            while (i.hasNext()) {
                String format = i.next();
                Log.d("FilmOffer", "image:"+format);
                try {
                    // Any key other than the three supported formats makes the constructor throw;
                    // it is logged and skipped, so the list only holds supported formats.
                    FilmOfferImage image = new FilmOfferImage(this.id, format, images.getString(format));
                    this.images.add(image);
                } catch (IllegalArgumentException exception) {
                    Log.e("FilmOffer", exception.getMessage());
                }
            }

        } catch (JSONException exception) {
            this.images = null;
        }
    }

    protected long convertDateString(String dateString)
    {
        // No time zone is set, so the text is read in the device's default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
        try {
            return sdf.parse(dateString).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", this.id);
        values.put("title", this.title);
        values.put("teaser", this.teaser);
        values.put("text", this.text);
        values.put("terms", this.terms);
        values.put("validFrom", this.validFrom);
        values.put("validTo", this.validTo);
        values.put("type", this.type);
        values.put("masterFilmId", this.masterFilmId);
        return values;
    }

    public Boolean hasImages()
    {
        return this.images != null && this.images.size() > 0;
    }
}
