package uk.co.elvilia.androidapp.fragment.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Date picker dialog starting at the "year", "month" and "day" arguments; the chosen date goes
 * to the listener given with setCallBack.
 */
public class DialogDatePicker extends DialogFragment {

    private DatePickerDialog.OnDateSetListener callBack;

    public DialogDatePicker() {
    }

    public void setCallBack(DatePickerDialog.OnDateSetListener callBack) {
        this.callBack = callBack;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new DatePickerDialog(getActivity(), callBack, args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }
}
