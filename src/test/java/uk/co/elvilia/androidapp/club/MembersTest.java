/*
 * Robolectric tests for the members login on MainActivity and the screens reached after it. Before
 * each test the shared ClubScreens setup runs the UK sync and builds the main screen. logIn then
 * opens drawer row 3, fills both fields, clicks login and returns whatever fragment fills the
 * content area next. Results are read through that fragment, through the dialog fragment tagged
 * "dialog", through the application's customer data and through the activities the main screen
 * started. The tests build those activities themselves from the recorded intents.
 */
package uk.co.elvilia.androidapp.club;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.activity.WebView;
import uk.co.elvilia.androidapp.activity.opc.MyCard;
import uk.co.elvilia.androidapp.activity.opc.MyFilms;
import uk.co.elvilia.androidapp.activity.opc.MyTransactions;
import uk.co.elvilia.androidapp.adapter.SectionFilmAdapter;
import uk.co.elvilia.androidapp.fragment.Cinema;
import uk.co.elvilia.androidapp.fragment.Members;
import uk.co.elvilia.androidapp.fragment.Rewards;
import uk.co.elvilia.androidapp.model.FilmListMyFilm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elvilia.androidapp.club.ClubScreens.idle;
import static uk.co.elvilia.androidapp.club.ClubScreens.text;

/**
 * The members' club login and the screens a member reaches from it, against the stand-in's members.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    private ELVILIAApplication app;
    /**
     * Built in setUp; one test replaces it with an activity whose controller it keeps.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        app = ClubScreens.setUp();
        ClubScreens.syncUk(app);
        main = ClubScreens.mainScreen();
    }

    private Fragment logIn(String username, String password) {
        // Drawer position 3 must be the members page; the instanceof check stops the test early if
        // the drawer order changes.
        Fragment members = ClubScreens.openFromDrawer(main, 3);
        assertTrue(members instanceof Members);
        View view = members.getView();
        ((EditText) view.findViewById(R.id.usernameText)).setText(username);
        ((EditText) view.findViewById(R.id.passwordText)).setText(password);
        view.findViewById(R.id.loginButton).performClick();
        idle();
        // content idles again and returns the fragment now in the container, so a successful login
        // returns the next page rather than Members.
        return ClubScreens.content(main);
    }

    private String alert() {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        // Null means no dialog was shown, which tests use to prove that no answer or error reached
        // the screen.
        return dialog == null ? null : dialog.getArguments().getString("message");
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyCall() {
        // A password of two spaces counts as empty: the error is set on the password field only,
        // no rewards data is stored and no dialog appears.
        Fragment members = logIn("alice@example.com", "  ");

        EditText password = (EditText) members.getView().findViewById(R.id.passwordText);
        assertEquals("Password is required", password.getError().toString());
        assertNull(((EditText) members.getView().findViewById(R.id.usernameText)).getError());
        assertNull(app.getCustomerDataRewards());
        assertNull(alert());
    }

    @Test
    public void aLoginAnsweredAfterTheScreenWentAwayIsDropped() {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so the login is still pending while the activity is
        // torn down; running them afterwards delivers the answer to a destroyed screen, and no
        // dialog may appear.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // A controller is kept here, unlike in mainScreen, so this activity can be paused, stopped
        // and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        logIn("alice@example.com", "secret123");
        // the activity is destroyed, as on a rotation, while the login runs
        controller.pause().stop().destroy();

        tasks.forEach(Runnable::run);
        idle();
        assertNull(alert());
    }

    @Test
    public void aWrongPasswordShowsTheServersError() {
        Fragment members = logIn("alice@example.com", "wrong");

        assertTrue(members instanceof Members);
        assertEquals("Wrong username or password.", alert());
        // A refused login clears the password field and stores no login in the preferences.
        assertEquals("", text(members.getView(), R.id.passwordText));
        assertFalse(app.hasCustomerLoginInPrefs());
    }

    @Test
    public void withTheServerDownTheLoginShowsTheRewardsError() {
        // With the server stopped the login call fails, and the general rewards error text is
        // expected instead of a server message.
        StubApiServer.stop();
        logIn("alice@example.com", "secret123");

        assertEquals(main.getString(R.string.rewards_error_text), alert());
    }

    @Test
    public void aCardHolderLandsOnRewardsAndReachesCardFilmsTransactionsAndPointsInfo() throws Exception {
        Fragment rewards = logIn("alice@example.com", "secret123");

        assertTrue(rewards instanceof Rewards);
        assertEquals("Hello Alice", text(rewards.getView(), R.id.rewardsTopHello));
        assertEquals("1250 points", text(rewards.getView(), R.id.rewardsTopPointsTotal));
        // A card holder has 4 drawer rows, against 3 for the member without a card in a later
        // test.
        assertEquals(4, ClubScreens.drawerRows(main));

        // My card: the barcode is loaded once, then read from the app's files
        rewards.getView().findViewById(R.id.rewards_mycard_button).performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(MyCard.class.getName(), card.getComponent().getClassName());
        // MyCard is built from the intent the button started, and only after idle are the card
        // number, the bitmap and the saved png checked.
        MyCard myCard = Robolectric.buildActivity(MyCard.class, card).setup().get();
        idle();
        assertEquals("6001234567890", text(myCard.getWindow().getDecorView(), R.id.myCardId));
        assertTrue(((ImageView) myCard.findViewById(R.id.myCardBarcode)).getDrawable() instanceof BitmapDrawable);
        assertTrue(new File(app.getFilesDir(), "opc_card_barcode_6001234567890.png").exists());

        // My films: the booked and rated sections
        rewards.getView().findViewById(R.id.rewards_myfilms_button).performClick();
        MyFilms myFilms = Robolectric.buildActivity(MyFilms.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Booked, not yet rated|Galaxy Runners|Paws and Claws|Booked and rated|The Last Lighthouse|"
                + "Other films you rated|Midnight Ledger|", myFilmsRows(myFilms));

        // My transactions: the expiry header is there once, also after coming back
        rewards.getView().findViewById(R.id.rewards_mytransactions_button).performClick();
        ActivityController<MyTransactions> transactions =
                Robolectric.buildActivity(MyTransactions.class, shadowOf(main).getNextStartedActivity()).setup();
        // Pausing and resuming stands for leaving and coming back; the header count must stay 1,
        // and 1 + 3 is that header plus three transaction rows.
        transactions.pause().resume();
        ListView list = (ListView) transactions.get().findViewById(R.id.rewardsTransactions);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(1 + 3, list.getAdapter().getCount());

        rewards.getView().findViewById(R.id.rewards_mypoints_button).performClick();
        Intent points = shadowOf(main).getNextStartedActivity();
        assertEquals(WebView.class.getName(), points.getComponent().getClassName());
        // The points button opens the WebView activity on a URL ending in the UK points-info page.
        assertTrue(points.getStringExtra("webviewURL").endsWith("/uk/webviews/points-info.html"));
    }

    /** The rows of My films below its header, each a section, a film title or "-" for a category's empty row. */
    private static String myFilmsRows(MyFilms myFilms) {
        ListView films = (ListView) myFilms.findViewById(R.id.pinnedListView);
        StringBuilder rows = new StringBuilder();
        // Header views are skipped; a section row is read from textItem and a film row from
        // list_rewards_my_film_title, a row with neither gives "-", and each entry ends with '|',
        // so a section, one film and an empty row give "Section|Film|-|".
        for (int i = films.getHeaderViewsCount(); i < films.getAdapter().getCount(); i++) {
            View row = films.getAdapter().getView(i, null, films);
            View title = row.findViewById(R.id.textItem) != null ? row.findViewById(R.id.textItem) : row.findViewById(R.id.list_rewards_my_film_title);
            rows.append(title == null ? "-" : ((android.widget.TextView) title).getText()).append('|');
        }
        return rows.toString();
    }

    @Test
    public void aCategoryWithoutFilmsKeepsItsSectionWhoseEmptyRowOpensNothing() {
        logIn("bob@example.com", "popcorn99");
        MyFilms myFilms = Robolectric.buildActivity(MyFilms.class, shadowOf(main).getNextStartedActivity()).setup().get();

        assertEquals("Booked, not yet rated|Paws and Claws|Booked and rated|-|Other films you rated|Quiet Fields|",
                myFilmsRows(myFilms));
        ListView films = (ListView) myFilms.findViewById(R.id.pinnedListView);
        // In the expected string the sections are rows 0 and 2, the film row 1 and the empty row
        // 3, so header count + 3 is the empty row, and clicking it must start no activity.
        ClubScreens.clickRow(films, films.getHeaderViewsCount() + 3);
        assertNull(shadowOf(myFilms).getNextStartedActivity());
    }

    @Test
    public void aPlaceholderBesideFilmsOfItsCategoryShowsAsAnEmptyRow() {
        MatrixCursor film = new MatrixCursor(new String[]{"_id", "title", "genre", "posterUrl", "halfRating", "certificate"});
        film.addRow(new Object[]{1004, "Quiet Fields", "Documentary", null, 6, "PG"});
        // Without moveToFirst the cursor sits before its only row.
        film.moveToFirst();
        FilmListMyFilm.FilmCategory rated = FilmListMyFilm.FilmCategory.bookedAndRated;
        // The film built from the cursor and the placeholder built from the category alone are
        // both bookedAndRated, so they share one section.
        SectionFilmAdapter adapter = new SectionFilmAdapter(Arrays.asList(new FilmListMyFilm(film, rated), new FilmListMyFilm(rated)));
        ListView list = new ListView(main);

        // In section 0, item 0 is the film row with its title and item 1 is the placeholder, which
        // has no title view at all.
        assertEquals("Quiet Fields", text(adapter.getItemView(0, 0, null, list), R.id.list_rewards_my_film_title));
        assertNull(adapter.getItemView(0, 1, null, list).findViewById(R.id.list_rewards_my_film_title));
    }

    @Test
    public void aMemberWithoutACardLandsOnMyFilmsWithTheNoCardMenu() {
        Fragment next = logIn("bob@example.com", "popcorn99");

        // A member without a card is sent to MyFilms as a started activity, while the container
        // shows Cinema and the drawer has 3 rows; clearing then brings back 4 rows.
        assertEquals(MyFilms.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next instanceof Cinema);
        assertEquals(3, ClubScreens.drawerRows(main));

        main.findViewById(R.id.navigation_drawer_setting_clear).performClick();
        idle();
        assertEquals(4, ClubScreens.drawerRows(main));
    }

    @Test
    public void clearingOnTheClubPageLogsOutToTheLogin() {
        logIn("alice@example.com", "secret123");

        // Clearing from the club page logs the member out and puts the Members login back in the
        // container.
        main.findViewById(R.id.navigation_drawer_setting_clear).performClick();
        assertTrue(ClubScreens.content(main) instanceof Members);
    }
}
