package uk.co.elvilia.androidapp.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Alert with a message, an optional title and one button that closes it; like SimpleOKDialog, but
 * title and message are strings.
 */
public class SimpleAlertDialog extends DialogFragment {

    public static SimpleAlertDialog newInstance(String title, String message, int positiveButtonLabel) {
        SimpleAlertDialog f = new SimpleAlertDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("positiveButtonLabel", positiveButtonLabel);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        int positiveButtonLabel = getArguments().getInt("positiveButtonLabel");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(positiveButtonLabel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                );
        // showAlert(int) passes no title; the alert then shows the message only.
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }
}
