/*
 * Runs FilmDetailService for one film after setting a primary cinema, and checks what it stores in
 * two outcomes. If the cinema shows the film, performances and details are stored and there are no
 * film-has-site rows. If it does not, there are no performances, only the list of cinemas showing
 * the film. The first test also reads the play times back through PerformanceHelper, which needs
 * the attribute names stored by an earlier AppInitUpdateService run.
 */
package uk.co.elvilia.androidapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.model.data.PerformanceData;
import uk.co.elvilia.androidapp.model.data.PerformancePlayTime;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmDetailsColumns;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmHasSiteColumns;
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceColumns;
import uk.co.elvilia.androidapp.service.AppInitUpdateService;
import uk.co.elvilia.androidapp.service.FilmDetailService;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;

@RunWith(RobolectricTestRunner.class)
public class FilmDetailSyncTest {

    private ELVILIAApplication app;
    private StatusRecorder recorder;

    /**
     * Every test here uses the uk location. The recorder listens only for
     * ACTION_FILMDETAIL_STATUS, so the app-init run in the first test adds nothing to its results.
     */
    @Before
    public void setUp() {
        StubApiServer.start();
        app = (ELVILIAApplication) RuntimeEnvironment.getApplication();
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        recorder = StatusRecorder.register(Constants.ACTION_FILMDETAIL_STATUS);
    }

    /**
     * The film id travels in the intent's data URI: FilmDetailsColumns.CONTENT_URI with the id
     * appended, for example 1001.
     */
    private void openFilm(final int filmId) {
        StatusRecorder.run(FilmDetailService.class, new Intent(app, FilmDetailService.class)
                .setData(ContentUris.withAppendedId(FilmDetailsColumns.CONTENT_URI, filmId)));
    }

    @Test
    public void filmAtTheCinemaGetsItsTimesAndDetails() {
        // the app-init sync has stored the attribute names
        StatusRecorder.run(AppInitUpdateService.class, new Intent(app, AppInitUpdateService.class));
        // The assertions below look for rows with siteId 101, the cinema made primary here.
        app.changeCinemaPrimaryInDatabase(101);

        openFilm(1001);

        assertEquals(Collections.singletonList("ok:DONE_UPDATED"), recorder.results());
        assertTrue(StatusRecorder.count(PerformanceColumns.CONTENT_URI, "filmId=1001 AND siteId=101") > 0);
        final Cursor details = app.getContentResolver().query(ContentUris.withAppendedId(FilmDetailsColumns.CONTENT_URI, 1001), null, null, null, null);
        assertTrue(details.moveToFirst());
        assertTrue(details.getString(details.getColumnIndex("plot")).startsWith("When the lighthouse"));
        details.close();
        // The film has times at the primary cinema, so no rows listing other cinemas are written.
        assertEquals(0, StatusRecorder.count(FilmHasSiteColumns.CONTENT_URI, null));

        // the play times of the film's screen: times of today onwards with the screens' attribute names
        final LinkedHashMap<String, LinkedList<PerformanceData>> sections = PerformanceHelper.getPerformancesData(101, 1001);
        assertFalse(sections.isEmpty());
        final PerformanceData firstDay = sections.values().iterator().next().getFirst();
        // deleteTimeData strips the time of day from now. The first day must therefore be today,
        // with no earlier day in front.
        assertEquals(PerformanceHelper.deleteTimeData(System.currentTimeMillis()), firstDay.performanceDate);
        // Attributes from every section, day and play time are merged into one set. The set is
        // used as the assertion message, so a failure shows the names that were found.
        final Set<String> attributes = new HashSet<>();
        for (final LinkedList<PerformanceData> days : sections.values()) {
            for (final PerformanceData day : days) {
                for (final PerformancePlayTime playTime : day.playTimes) {
                    attributes.addAll(playTime.attributes);
                }
            }
        }
        assertTrue(attributes.toString(), attributes.contains("Wheelchair access"));
    }

    @Test
    public void filmWithoutTimesAtTheCinemaGetsTheCinemasShowingIt() {
        // Cinema 118 doesn't show film 1001
        app.changeCinemaPrimaryInDatabase(118);

        openFilm(1001);

        assertEquals(Collections.singletonList("ok:DONE_UPDATED"), recorder.results());
        // No performance rows exist for film 1001 at any site, not just at 118.
        assertEquals(0, StatusRecorder.count(PerformanceColumns.CONTENT_URI, "filmId=1001"));
        final Set<Integer> sites = new HashSet<>();
        // In film-has-site rows, _id holds the film id and siteId holds a cinema showing that
        // film.
        final Cursor cursor = app.getContentResolver().query(FilmHasSiteColumns.CONTENT_URI, null, "_id=1001", null, null);
        while (cursor.moveToNext()) {
            sites.add(cursor.getInt(cursor.getColumnIndex("siteId")));
        }
        cursor.close();
        // Comparing sets ignores both order and duplicate rows.
        assertEquals(new HashSet<>(java.util.Arrays.asList(101, 105, 112)), sites);
    }
}
