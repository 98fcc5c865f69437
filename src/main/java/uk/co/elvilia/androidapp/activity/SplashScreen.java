/*
 * Chooses between a first-run location prompt and the app-init sync, then waits for the sync's
 * status broadcast to leave for the next screen. The appInitRunning flag is set when the sync
 * starts and cleared on the first status, so each run opens at most one next screen. Statuses with
 * any other identifier go to Base unchanged.
 */
package uk.co.elvilia.androidapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.fragment.ChooseLocation;
import uk.co.elvilia.androidapp.service.AppInitUpdateService;

/**
 * Launcher: asks for the location on the first start, runs the app-init sync and, on its
 * broadcast, opens the main screen, or the cinema chooser while no cinema is selected.
 */
public class SplashScreen extends Base implements ChooseLocation.LocationSelectionListener {

    /**
     * True from startAppInit until the first app-init status; while it is false, openNextScreen
     * does nothing.
     */
    private boolean appInitRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (ELVILIAApplication.getInstance().hasChoosenLocation()) {
            startAppInit();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.splash_container, new ChooseLocation())
                    .commit();
        }
    }

    @Override
    public void onLocationSelected(Constants.APP_LOCATION location) {
        ELVILIAApplication.getInstance().setChoosenLocation(location);
        // Hides the location chooser; startAppInit then shows the progress indicator.
        findViewById(R.id.splash_container).setVisibility(View.GONE);
        startAppInit();
    }

    private void startAppInit() {
        appInitRunning = true;
        findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
        startService(new Intent(this, AppInitUpdateService.class));
    }

    /**
     * Leaves the splash for the next screen once; later broadcasts of the same run are ignored.
     */
    private void openNextScreen(String failureExtra) {
        if (!appInitRunning) {
            return;
        }
        appInitRunning = false;
        Integer cinema = ELVILIAApplication.getInstance().getSelectedCinema(getContentResolver());
        // A failed or offline sync goes to MainActivity with the failure extra set to true. A
        // successful one goes to ChooseCinema when the stored cinema is null or not positive (e.g.
        // 0), and to MainActivity otherwise.
        Class next = (failureExtra == null && (cinema == null || cinema <= 0)) ? ChooseCinema.class : MainActivity.class;
        Intent intent = new Intent(this, next);
        if (failureExtra != null) {
            intent.putExtra(failureExtra, true);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void handleStatusOK(String unique_identifier, Bundle bundle) {
        if ("appinit_status".equals(unique_identifier)) {
            openNextScreen(null);
        } else {
            super.handleStatusOK(unique_identifier, bundle);
        }
    }

    @Override
    public void handleStatusFailed(String unique_identifier, Bundle bundle) {
        if ("appinit_status".equals(unique_identifier)) {
            openNextScreen(Constants.APPINIT_FAILED);
        } else {
            super.handleStatusFailed(unique_identifier, bundle);
        }
    }

    @Override
    public void handleNoConnection(String unique_identifier, Bundle bundle) {
        if ("appinit_status".equals(unique_identifier)) {
            openNextScreen(Constants.NO_INTERNET_CONNECTION);
        } else {
            super.handleNoConnection(unique_identifier, bundle);
        }
    }
}
