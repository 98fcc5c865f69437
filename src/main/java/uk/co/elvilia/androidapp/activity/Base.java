/*
 * Shared activity superclass that gives screens toolbar and snackbar setup, a single progress
 * dialog, alert, date-picker and list dialogs, and launchers for web, film, trailer and booking
 * screens. onResume registers one ServiceBroadcastReceiver for the "appinit_status" and
 * "sales_banner_status" broadcasts and starts the sales banner service; onPause and onDestroy
 * dismiss the progress dialog and unregister the receiver. The receiver's handle* callbacks branch
 * on that identifier: sales banner statuses update two flags that decide whether a SalesBanner
 * screen opens, while app-init problems show a retry snackbar that restarts AppInitUpdateService.
 * Subclasses call initView or setupToolbar after setContentView, because both look views up by id.
 */
package uk.co.elvilia.androidapp.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.booking.BookingLoginActivity;
import uk.co.elvilia.androidapp.fragment.dialog.DialogDatePicker;
import uk.co.elvilia.androidapp.fragment.dialog.SimpleAlertDialog;
import uk.co.elvilia.androidapp.fragment.dialog.SimpleOKDialog;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.service.AppInitUpdateService;
import uk.co.elvilia.androidapp.service.SalesBannerService;
import uk.co.elvilia.androidapp.service.ServiceBroadcastReceiver;

public class Base extends AppCompatActivity implements ServiceBroadcastReceiver.OnServiceStatusUpdateReceived {

    protected static final int DIALOG_CONNCHECK_NOCONN = 30001;
    protected static final int DIALOG_APP_INIT_FAILED = 30002;

    public static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;

    protected IntentFilter salesBannerBroadCastFilter;
    protected IntentFilter appInitBroadCastFilter;
    /**
     * Non-null only between onResume and the next onPause or onDestroy; null marks it as not
     * registered.
     */
    private ServiceBroadcastReceiver serviceBroadcastReceiver;
    /**
     * At most one progress dialog at a time; while this is non-null, further show calls are
     * ignored.
     */
    private ProgressDialog progressDialog;
    /**
     * Reset to true by each executeSalesBannerService and cleared by a "slow" sales banner status.
     */
    private Boolean openSalesBannerAllowed = true;
    /**
     * True from a "running" sales banner status until an OK, failed, no-connection or unknown
     * status arrives; it stops a second banner request from opening a banner.
     */
    private Boolean openSalesBannerRunning = false;
    protected String TAG = Base.class.getSimpleName();

    protected Toolbar mToolbar;
    protected ActionBar mActionBar;
    protected CoordinatorLayout snackbarLayout;

    protected Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_item_cinema_info) {
            // The info screen depends on whether the application reports a premiere cinema.
            Class clazz = ELVILIAApplication.getInstance().isPremiereCinema() ? PremiereInfo.class : LuxeInfo.class;
            startActivity(new Intent(getBaseContext(), clazz));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Launch extras reuse the broadcast handlers with the "appinit_status" identifier, so they
     * show the same retry snackbars. NoInternetConnection is checked first, so when both flags are
     * set only the no-connection snackbar appears.
     */
    protected void handleExtras(Bundle _extras) {
        Log.d(TAG, "handle Extras");
        if (_extras != null) {
            String intent_status_key = "appinit_status";
            if (_extras.getBoolean("NoInternetConnection", false)) {
                handleNoConnection(intent_status_key, null);
            } else if (_extras.getBoolean("AppInitFailed", false)) {
                handleStatusFailed(intent_status_key, null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The null check keeps to one registration per resume; unregisterServiceReceiver resets
        // the field.
        if (serviceBroadcastReceiver == null) {
            Log.d(TAG, "serviceBroadcastReceiver");
            serviceBroadcastReceiver = new ServiceBroadcastReceiver();
            serviceBroadcastReceiver.setOnServiceStatusUpdateReceived(this);
            // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from this app. One
            // receiver is registered under two filters, so the single unregisterReceiver call
            // removes both.
            registerReceiver(serviceBroadcastReceiver, new IntentFilter("appinit_status"), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(serviceBroadcastReceiver, new IntentFilter("sales_banner_status"), Context.RECEIVER_NOT_EXPORTED);
        }

        // Runs on every resume, so returning to a screen can show the banner again.
        executeSalesBannerService();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
    }

    protected void initView() {
        setupToolbar();
        setupSnackbar();
    }

    protected void setupSnackbar() {
        snackbarLayout = (CoordinatorLayout) findViewById(R.id.snackbarlocation);
    }

    /**
     * Needs R.id.toolbar in the layout; without it mActionBar stays null and both
     * setActionBarTitle overloads do nothing.
     */
    protected void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
                Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        }
    }

    protected void setupToolbar(int actionbarTitleResID) {
        setupToolbar();
        setActionBarTitle(actionbarTitleResID);
    }

    protected void setupToolbar(String title) {
        setupToolbar();
        setActionBarTitle(title);
    }

    protected void setActionBarTitle(int actionbarTitleResID) {
        if (mActionBar != null) {
            mActionBar.setTitle(actionbarTitleResID);
        }
    }

    public void setActionBarTitle(String title){
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    public void showSnackbarNoConnection(View.OnClickListener listener) {
        showSnackbar(R.string.no_connectivity, listener, R.string.snackbar_action_retry, Snackbar.LENGTH_INDEFINITE);
    }

    public void showSnackbar(int message) {
        showSnackbar(message, null, null);
    }

    public void showSnackbar(int message, View.OnClickListener listener, Integer actionText) {
        showSnackbar(message, listener, actionText, Snackbar.LENGTH_LONG);
    }

    /**
     * Does nothing until setupSnackbar has found R.id.snackbarlocation. The action button is added
     * only when both a listener and its label are given.
     */
    public void showSnackbar(int message, View.OnClickListener listener, Integer actionText, int duration) {
        if (snackbarLayout != null) {
            Snackbar snackbar = Snackbar.make(snackbarLayout, getResources().getString(message), duration);
            if (listener != null && actionText != null) {
                snackbar.setAction(getResources().getString(actionText), listener);
            }
            snackbar.show();
        }
    }

    protected void createSimpleOKDialog(int titleResID, int messageResID, int cancelResID) {
        SimpleOKDialog dialog = SimpleOKDialog.newInstance(titleResID, messageResID, cancelResID);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    protected String getVersionString() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        return version;
    }

    /**
     * Hides the soft keyboard shown for the given field
     */
    public void hideKeyboard(EditText editText) {
        // The soft input mode stays set on the window after this call, not just for this field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /************* Progress bar ************/

    public Context getDialogContext() {
        // An activity embedded in a parent activity has no window of its own, so its dialogs
        // attach to the parent.
        Context context;
        Activity parent = getParent();
        if (parent != null) {
            context = parent;
        } else {
            context = this;
        }
        return context;
    }

    public void showProgress(int loadingId) {
        showProgress(loadingId, false);
    }

    /**
     * With catchErrors, any Throwable from showing is logged and progressDialog stays null, so a
     * later call can try again.
     */
    public void showProgress(int loadingId, boolean catchErrors) {
        if (progressDialog == null) {
            if (catchErrors) {
                try {
                    progressDialog = ProgressDialog.show(getDialogContext(), null, getResources().getString(loadingId), true);
                } catch (Throwable t) {
                    Log.e("BaseActivity", "Failed to show progress dialog", t);
                }
            } else {
                progressDialog = ProgressDialog.show(getDialogContext(), null, getResources().getString(loadingId), true);
            }
        }
    }

    public void showCancelableProgress(int loadingId, DialogInterface.OnCancelListener cancelListener) {
        showCancelableProgress(loadingId, cancelListener, false);
    }

    /**
     * Back press cancels the dialog and calls cancelListener, but progressDialog stays set until
     * hideProgress runs, and show calls are ignored until then.
     */
    public void showCancelableProgress(int loadingId, DialogInterface.OnCancelListener cancelListener, boolean catchErrors) {
        if (progressDialog == null) {
            if (catchErrors) {
                try {
                    progressDialog = ProgressDialog.show(getDialogContext(), null, getResources().getString(loadingId), true, true, cancelListener);
                } catch (Throwable t) {
                    Log.e("BaseActivity", "Failed to show progress dialog", t);
                }
            } else {
                progressDialog = ProgressDialog.show(getDialogContext(), null, getResources().getString(loadingId), true, true, cancelListener);
            }
        }
    }

    public void hideProgress() {
        hideProgress(false);
    }

    public void hideProgress(boolean catchErrors) {
        if (progressDialog != null) {
            if (catchErrors) {
                try {
                    progressDialog.dismiss();
                } catch (Throwable t) {
                    Log.e("BaseActivity", "Failed to hide progress dialog", t);
                }
            } else {
                progressDialog.dismiss();
            }
            // Cleared even when dismiss threw, so the next show call creates a fresh dialog.
            progressDialog = null;
        }
    }

    public void showAlert() {
        showAlert(R.string.default_error, null, R.string.default_error_button_label);
    }

    public void showAlert(int message) {
        showAlert(message, null, R.string.default_error_button_label);
    }

    public void showAlert(int message, String title, int positiveButtonLabel) {
        showAlert(getResources().getString(message), title, positiveButtonLabel);
    }

    public void showAlert(String message, String title) {
        showAlert(message, title, R.string.default_error_button_label);
    }

    /**
     * Showing a fragment dialog after the activity has saved its state throws
     * IllegalStateException; the alert is then dropped and only logged.
     */
    public void showAlert(String message, String title, int positiveButtonLabel) {
        try {
            SimpleAlertDialog dialog = SimpleAlertDialog.newInstance(title, message, positiveButtonLabel);
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            Log.d(TAG, "Illegal state for showing error dialog");
        }
    }

    protected void showDatePicker(DatePickerDialog.OnDateSetListener callback, Bundle args) {
        Log.d("BASE", "showDatePicker");
        FragmentManager fm = getSupportFragmentManager();
        DialogDatePicker datePicker = new DialogDatePicker();
        // Default to today when no year was supplied
        Calendar calendar = Calendar.getInstance();
        // args must not be null. A missing or zero year replaces the whole bundle, so any other
        // keys the caller set are lost; month uses Calendar's 0-based numbering.
        if (args.getInt("year", 0) == 0) {
            args = new Bundle();
            args.putInt("year", calendar.get(Calendar.YEAR));
            args.putInt("month", calendar.get(Calendar.MONTH));
            args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        }
        datePicker.setArguments(args);
        datePicker.setCallBack(callback);
        datePicker.show(fm, "Date Picker");
    }

    public void refreshFragment(String tagName) {
        // For example, "home" becomes "FRAGMENT_HOME". Detaching and then attaching in one
        // transaction rebuilds the fragment's view while keeping the instance.
        String tag = "FRAGMENT_" + tagName.toUpperCase();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            Log.d(TAG, "refreshing Fragment " + tag);
            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            fragTransaction.detach(fragment);
            fragTransaction.attach(fragment);
            fragTransaction.commit();
            Log.d(TAG, "done refreshing Fragment " + tag);
        }
    }

    /************* Activites ************/

    /**
     * Start a new webview activity showing the given URL
     */
    protected void startWebviewActivity(Context ctx, String title, String url) {
        startWebviewActivity(ctx, title, url, false);
    }

    /**
     * These extras are the keys the WebView activity reads. JavaScript stays off unless enableJs
     * is passed, as it is for premiere bookings.
     */
    protected void startWebviewActivity(Context ctx, String title, String url, boolean enableJs) {
        Log.d(TAG, "Open webview activity. URL: " + url);
        Intent webviewIntent = new Intent(ctx, WebView.class);
        webviewIntent.putExtra("webviewTitle", title);
        webviewIntent.putExtra("webviewURL", url);
        webviewIntent.putExtra("enableJS", enableJs);
        startSlidingActivity(webviewIntent);
    }

    /**
     * Open a new activity which slides in from the right
     */
    protected void startSlidingActivity(Context ctx, Class activity) {
        startSlidingActivity(new Intent(ctx, activity));
    }

    /**
     * Open a new sliding activity prepared by the caller
     */
    public void startSlidingActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.d(TAG, "onConfigurationChanged");
    }

    /************* Release dialogs and receivers ********************************/

    @Override
    protected void onPause() {
        // Broadcasts sent while the activity is paused are missed; onResume registers again.
        hideProgress(true);
        unregisterServiceReceiver();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        hideProgress(true);
        unregisterServiceReceiver();

        super.onDestroy();
    }

    private void unregisterServiceReceiver() {
        if (serviceBroadcastReceiver != null) {
            try {
                unregisterReceiver(serviceBroadcastReceiver);
            } catch (Throwable e) {
                Log.w(TAG, "Failed to unregister broadcast receiver.. ", e);
            }
        }
        // Cleared even when unregistering failed, so the next onResume registers a fresh receiver.
        serviceBroadcastReceiver = null;
    }

    /*****************************************/

    private void runUpdate() {
        // Used by the retry actions of the no-connection and app-init-failed snackbars.
        Intent i = new Intent(this, AppInitUpdateService.class);
        startService(i);
    }

    @Override
    public void handleNoConnection(String unique_identifier, Bundle bundle){
        Log.d(TAG, "handleNoConnection");
        // Sales banner failures are silent and only end the running state; any other identifier
        // gets an indefinite retry snackbar.
        if ("sales_banner_status".equals(unique_identifier)){
            openSalesBannerRunning = false;
        } else {
            showSnackbarNoConnection(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runUpdate();
                }
            });
        }
    }

    @Override
    public void handleStatusFailed(String unique_identifier, Bundle bundle){
        Log.e(TAG, "handleStatusFailed");
        if ("sales_banner_status".equals(unique_identifier)){
            openSalesBannerRunning = false;
        } else {
            showSnackbar(R.string.appinit_failed, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runUpdate();
                }
            }, R.string.snackbar_action_retry, Snackbar.LENGTH_INDEFINITE);
        }
    }

    public void handleStatusOK(String unique_identifier, Bundle bundle){
        Log.d(TAG, "handleStatusOK " + unique_identifier);
        if ("sales_banner_status".equals(unique_identifier)){
            openSalesBannerRunning = false;
            // The banner opens only if no slow status arrived, this screen is not excluded and
            // TargetId is positive; the status bundle is passed through as the banner's extras.
            if (isOpenSalesBannerAllowed() && bundle.containsKey("TargetId") && bundle.getInt("TargetId") > 0) {
                Intent salesBannerIntent = new Intent(this, SalesBanner.class);
                salesBannerIntent.putExtras(bundle);
                salesBannerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(salesBannerIntent);
            }
        }
    }

    public void handleStatusRunning(String unique_identifier, Bundle bundle){
        Log.d(TAG, "handleStatusRunning " + unique_identifier);
        if ("sales_banner_status".equals(unique_identifier)) {
           openSalesBannerRunning = true;
       }
    };

    public void handleStatusSlow(String unique_identifier, Bundle bundle) {
        Log.d(TAG, "handleStatusSlow " + unique_identifier);
        if ("sales_banner_status".equals(unique_identifier)) {
            // Blocks the banner only until the next executeSalesBannerService resets the flag.
            openSalesBannerAllowed = false;
        }
    }

    @Override
    public void handleUnknownStatus(String unique_identifier, Bundle bundle){
        Log.d(TAG, "handleUnknownStatus " + unique_identifier);
        if ("sales_banner_status".equals(unique_identifier)){
            openSalesBannerRunning = false;
        }
    }

    public void startFilmInfoActivity(int filmID) {
        Uri uri = ContentUris.withAppendedId(FilmContent.FilmDetailsColumns.CONTENT_URI, filmID);
        // The film ID is appended to the film details content URI; the result comes back through
        // onActivityResult with REQUEST_CODE_FILM_INFO.
        startActivityForResult((new Intent(this, FilmInfo.class))
                .setAction(Intent.ACTION_VIEW)
                .setDataAndType(uri, "vnd.android.cursor.item/vnd.uk.co.elvilia.androidapp.filmdetails"), Constants.REQUEST_CODE_FILM_INFO);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void startFilmTrailerActivity(String url) {
        Intent trailerIntent = new Intent(this, FilmTrailer.class);
        trailerIntent.putExtra("trailerURL", url);
        startActivity(trailerIntent);
    }

    public void startBookingActivity(String performanceId, Integer cinemaId, Integer filmId, boolean isPremierBooking) {
        if (!isPremierBooking) {
            Intent i = new Intent(this, BookingLoginActivity.class);
            Log.d(TAG, "Open booking with perf id " + performanceId);
            i.putExtra("performanceID", performanceId);
            i.putExtra("cinemaID", cinemaId);
            i.putExtra("filmID", filmId);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            // Premiere bookings open the web booking flow instead. For example, performanceId
            // "123", cinemaId 4 and filmId 56 join to "123#4#56" before Base64 encoding; a null
            // Integer joins as the text "null".
            String encodedUid = null;
            try {
                String data = performanceId + "#" + cinemaId + "#" + filmId;
                // NO_WRAP keeps the encoded string on one line, without a trailing newline.
                encodedUid = Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException ignore) {}

            // The encoded string becomes one path segment, followed by a query flag; the page
            // opens with JavaScript enabled.
            String url = Constants.URL_OLS_INIT + encodedUid + "/?bookingViaWebView=1";
            startWebviewActivity(this, null, url, true);
        }
    }

    public void openDialog(Vector<String> attributes) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // For example, ["3D", "Subtitled"] becomes " - 3D\n - Subtitled".
        dialog.setMessage(" - " + TextUtils.join("\n - ", attributes.toArray()))
                .setPositiveButton(R.string.performance_attribute_dialog_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do, the dialog just closes
                    }
                });
        dialog.create().show();
    }

    void executeSalesBannerService() {
        try {
            Log.d(TAG, "executeSalesBannerService !!!");
            // The reset means only the running flag, the screen type and the application's
            // isShowSalesBanner setting decide here; any exception is swallowed, so no service is
            // started.
            openSalesBannerAllowed = true;
            if (isOpenSalesBannerAllowed() && ELVILIAApplication.getInstance().isShowSalesBanner()) {
                Log.d(TAG, "executeSalesBannerService");

                Intent i = new Intent(this, SalesBannerService.class);
                startService(i);
            }
        }catch (Exception e) {
        }
    }

    /**
     * Excluded screens are the splash, choose-cinema, sales banner, trailer and film info screens,
     * plus any class in the booking package.
     */
    private boolean isOpenSalesBannerAllowed() {
        return  openSalesBannerAllowed &&
                (!openSalesBannerRunning) &&
                (!(this instanceof SplashScreen)) &&
                (!(this instanceof ChooseCinema)) &&
                (!(this instanceof SalesBanner)) &&
                (!(this instanceof FilmTrailer)) &&
                (!(this instanceof FilmInfo)) &&
                (!getClass().getCanonicalName().startsWith("uk.co.elvilia.androidapp.activity.booking"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // An error result from FilmInfo shows the default alert; no other request or result code
        // is handled.
        if (requestCode == Constants.REQUEST_CODE_FILM_INFO && resultCode == Constants.RESULT_CODE_FINISH_WITH_ERROR) {
            showAlert();
        }
    }
}
