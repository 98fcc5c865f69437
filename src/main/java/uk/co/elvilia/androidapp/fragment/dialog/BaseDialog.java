/*
 * Gives dialog fragments shared helpers for one blocking progress dialog and a one-button alert,
 * both built on the Activity saved in onAttach. At most one progress dialog is held at a time.
 * Show calls do nothing while one exists, and hideProgress clears the field so the next show call
 * builds a new one.
 */
package uk.co.elvilia.androidapp.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class BaseDialog extends DialogFragment {

    /**
     * Set only in onAttach, so none of the show helpers may run before the fragment is attached.
     */
    protected Context context;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    protected void showProgress(int resourceId) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, null, context.getResources().getString(resourceId), true);
        }
    }

    protected void showCancelableProgress(int resourceId, DialogInterface.OnCancelListener cancelListener) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(context, null, context.getResources().getString(resourceId), true, true, cancelListener);
        }
    }

    protected void hideProgress() {
        hideProgress(false);
    }

    /**
     * With ignoreExceptions true, a failing dismiss is logged and the field is still cleared. With
     * false, the exception propagates and the field keeps the old dialog.
     */
    protected void hideProgress(boolean ignoreExceptions) {
        if (progressDialog != null) {
            if (ignoreExceptions) {
                try {
                    progressDialog.dismiss();
                } catch (Throwable t) {
                    Log.e(BaseDialog.class.getSimpleName(), "Failed to hide progress dialog", t);
                }
            } else {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    protected void showAlert(String title, String body, String buttonTitle) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(body);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.hide();
            }
        });
        alertDialog.show();
    }
}
