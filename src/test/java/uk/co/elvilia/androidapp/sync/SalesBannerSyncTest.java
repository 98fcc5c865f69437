/*
 * Runs SalesBannerService once and checks three things: it stores the banners, it names in its
 * status extras a banner that is valid right now, and that banner's image file later appears in
 * the app cache.
 */
package uk.co.elvilia.androidapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.SalesBannerContent.SalesBannerColumns;
import uk.co.elvilia.androidapp.service.SalesBannerService;

@RunWith(RobolectricTestRunner.class)
public class SalesBannerSyncTest {

    @Test
    public void bannersAreStoredAndAValidOneIsChosenWithItsImage() throws Exception {
        StubApiServer.start();
        final ELVILIAApplication app = (ELVILIAApplication) RuntimeEnvironment.getApplication();
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        final StatusRecorder recorder = StatusRecorder.register(Constants.ACTION_SALES_BANNER_STATUS);

        StatusRecorder.run(SalesBannerService.class, new Intent(app, SalesBannerService.class));

        assertEquals(Collections.singletonList("ok:DONE_UPDATED"), recorder.results());
        assertEquals(2, StatusRecorder.count(SalesBannerColumns.CONTENT_URI, null));
        // lastExtras comes from the most recent callback. TargetId is the banner the service
        // chose.
        final int targetId = recorder.lastExtras.getInt("TargetId");
        final String now = String.valueOf(System.currentTimeMillis());
        // The chosen banner must satisfy validFrom < now < validTo, with now given as milliseconds
        // through the selection args.
        assertEquals(1, StatusRecorder.count(SalesBannerColumns.CONTENT_URI, "_id=? AND validFrom<? AND validTo>?", String.valueOf(targetId), now, now));

        // the chosen banner's image is loaded into the cache in the background
        final File images = new File(app.getCacheDir(), "images");
        // The image is written off the test thread. The loop polls up to 100 times at 100 ms,
        // about 10 seconds, and stops as soon as a file appears.
        for (int i = 0; i < 100 && cachedBanners(images, targetId) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, cachedBanners(images, targetId));
    }

    /**
     * Counts files named "<id>_SALES_BANNER_…" that do not end in ".part", so a half-written file
     * is not counted. If the directory is missing, list() returns null and the count is 0.
     */
    private static int cachedBanners(final File dir, final int id) {
        final String[] names = dir.list();
        int count = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(id + "_SALES_BANNER_") && !names[i].endsWith(".part")) {
                count++;
            }
        }
        return count;
    }
}
