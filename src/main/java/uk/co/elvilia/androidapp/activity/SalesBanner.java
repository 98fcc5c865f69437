package uk.co.elvilia.androidapp.activity;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.provider.SalesBannerContent;
import uk.co.elvilia.androidapp.util.drawable.BitmapLoaderMessageHandler;
import uk.co.elvilia.androidapp.util.drawable.DrawableManager;

/**
 * Full-screen sales banner: the SalesBanners row of the "TargetId" extra, with the image that
 * SalesBannerService preloaded. A tap on the image opens the banner's film, or its trailer; the
 * close button returns to the screen below. Showing it stores the time, by which the application
 * spaces out the banners.
 */
public class SalesBanner extends Base {

    private int filmMasterId;
    private String trailerUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_banner);
        // Stored before the row is looked up, so a banner that closes at once for a missing row
        // still counts as shown.
        ELVILIAApplication.getInstance().setSalesBannerTimestamp(System.currentTimeMillis());

        // A missing extra gives id 0; the lookup then finds no row and the screen closes.
        int targetId = getIntent().getIntExtra("TargetId", 0);
        Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(SalesBannerContent.SalesBannerColumns.CONTENT_URI, targetId),
                null, null, null, null);
        try {
            // A null cursor or no row closes the screen with nothing shown. The finally block
            // still closes the cursor.
            if (cursor == null || !cursor.moveToFirst()) {
                finish();
                return;
            }
            filmMasterId = cursor.getInt(cursor.getColumnIndex(SalesBannerContent.SalesBannerColumns.FILM_MASTER_ID));
            trailerUrl = cursor.getString(cursor.getColumnIndex(SalesBannerContent.SalesBannerColumns.TRAILER_URL));
            String imageUrl = cursor.getString(cursor.getColumnIndex(SalesBannerContent.SalesBannerColumns.IMAGE_URL));

            ImageView image = (ImageView) findViewById(R.id.sales_banner_image);
            image.setTag(imageUrl);
            DrawableManager.getInstance().loadDrawable(String.valueOf(targetId), "SALES_BANNER", imageUrl,
                    new BitmapLoaderMessageHandler(this, image, imageUrl, null));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void onBannerClick(View v) {
        // FilmInfo shows only a stored film; a film not yet listed here gets its trailer instead.
        if (filmMasterId > 0 && isFilmStored()) {
            startFilmInfoActivity(filmMasterId);
        } else if (!TextUtils.isEmpty(trailerUrl) && !"null".equals(trailerUrl)) {
            startFilmTrailerActivity(trailerUrl);
        }
        // The banner closes after any tap, even when it has neither a film nor a trailer to open.
        finish();
    }

    private boolean isFilmStored() {
        // Only existence matters, so only _id is read; one or more rows means the film is stored.
        Cursor film = getContentResolver().query(FilmContent.FilmColumns.CONTENT_URI, new String[]{"_id"}, "_id=?",
                new String[]{String.valueOf(filmMasterId)}, null);
        // A null cursor counts as a film that is not stored.
        if (film == null) {
            return false;
        }
        boolean stored = film.getCount() > 0;
        film.close();
        return stored;
    }

    public void onCloseClick(View v) {
        finish();
    }
}
