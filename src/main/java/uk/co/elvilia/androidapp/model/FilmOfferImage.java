/*
 * Pairs one offer image URL with its size format, accepting only the three declared formats, and
 * writes a row linked to its offer through offerId.
 */
package uk.co.elvilia.androidapp.model;

import android.content.ContentValues;

public class FilmOfferImage {
    public static final String LARGE_BANNER = "460x260";
    public static final String SMALL_BANNER = "300x170";
    public static final String THUMBNAIL = "140x140";
    public String format;
    public String url;
    public int offerId;

    public FilmOfferImage(int offerId, String format, String url) {
        this.offerId = offerId;
        this.format = getFormat(format);
        this.url = url;
        // An unsupported format such as "100x100" throws here, which FilmOffer catches to skip
        // that image.
        if (this.format==null)
            throw new IllegalArgumentException("Image Format not supported");
    }

    /**
     * Returns the matching constant, or null for any other string.
     */
    public String getFormat(String format)
    {
        if(format.equals(THUMBNAIL))
            return THUMBNAIL;
        if(format.equals(SMALL_BANNER))
            return SMALL_BANNER;
        if(format.equals(LARGE_BANNER))
            return LARGE_BANNER;
        return null;

    }
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("offerId", this.offerId);
        values.put("format", this.format);
        values.put("url", this.url);
        return values;
    }
}
