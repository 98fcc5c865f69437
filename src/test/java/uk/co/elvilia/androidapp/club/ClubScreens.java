/*
 * Static helpers that put the club tests in a known state and read views back. A test calls setUp,
 * then syncUk, then mainScreen, in that order. After that, openFromDrawer, content and clickRow
 * drive the screen. Every helper that triggers work ends by idling the main looper, so answers
 * have reached the views when it returns. findText and text are for the assertions.
 */
package uk.co.elvilia.androidapp.club;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.service.AppInitUpdateService;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the club tests share: the stand-in server, the UK sync, the main screen and its drawer, and
 * the app's tasks run in turn (each one's answer reaches the screen when the main looper idles).
 */
class ClubScreens {

    static ELVILIAApplication setUp() {
        StubApiServer.start();
        // Each AsyncTask's background work now runs at once on the caller's thread, but its answer
        // still waits on the main looper, which is why the helpers idle; MembersTest swaps this
        // executor in one test to hold tasks back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ELVILIAApplication app = ELVILIAApplication.getInstance();
        // Set before syncUk runs, so the sync works with the UK location already chosen.
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        return app;
    }

    /** Runs the app-init sync for the UK and selects the cinema 101. */
    static void syncUk(ELVILIAApplication app) {
        // The service's work finishes inside handleIntent; idle runs what it posted, and only then
        // is 101 stored as the primary cinema.
        Robolectric.buildIntentService(AppInitUpdateService.class, new Intent(app, AppInitUpdateService.class))
                .create().handleIntent().destroy();
        idle();
        app.changeCinemaPrimaryInDatabase(101);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity mainScreen() {
        // The idle after setup lets work queued by the lifecycle callbacks finish before the
        // activity is handed back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Taps the drawer row at the position and gives the content fragment it shows. */
    static Fragment openFromDrawer(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer_list);
        clickRow(drawer, position);
        return content(main);
    }

    static Fragment content(MainActivity main) {
        // Pending transactions run first, so the fragment returned is the one the last action
        // placed in the container; it is null if the container is empty.
        main.getSupportFragmentManager().executePendingTransactions();
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static int drawerRows(MainActivity main) {
        return ((ListView) main.findViewById(R.id.navigation_drawer_list)).getAdapter().getCount();
    }

    static View row(ListView list, int position) {
        // A fresh row view is built from the adapter rather than read from a laid-out child, so
        // this works even when the list was never measured.
        return list.getAdapter().getView(position, null, list);
    }

    static void clickRow(android.widget.AdapterView<?> list, int position) {
        // performItemClick gets a fresh row view, the position and the adapter's id for it, the
        // same arguments a tap passes, which fires the list's item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first: the view itself is checked, then each child in order, and the first TextView
     * whose whole text equals the string is returned; contentEquals compares characters, so styled
     * text matches too, and null means nothing in the tree matched.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
