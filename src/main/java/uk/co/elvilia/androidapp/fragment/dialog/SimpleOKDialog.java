/*
 * Shows an alert with a title, a message and a single button, all given as string resource ids.
 * newInstance stores the ids in the fragment's arguments Bundle, and onCreateDialog reads them
 * back under the same keys. This way the values are there whenever the dialog is built, including
 * after the fragment is recreated.
 */
package uk.co.elvilia.androidapp.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class SimpleOKDialog extends DialogFragment {

    public static SimpleOKDialog newInstance(int title, int message, int okCaption) {
        SimpleOKDialog f = new SimpleOKDialog();

        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putInt("okCaption", okCaption);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int message = getArguments().getInt("message");
        int okCaption = getArguments().getInt("okCaption");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okCaption,
                        new DialogInterface.OnClickListener() {
                            // The button only dismisses the dialog; no result is passed back to
                            // anyone.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                )
                .create();
    }
}
