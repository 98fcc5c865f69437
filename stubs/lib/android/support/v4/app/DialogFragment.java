// Stand-in for the support library's android.support.v4.app.DialogFragment: a fragment that shows the
// dialog from onCreateDialog while it is started and leaves its manager when the dialog goes away.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DialogFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private Dialog mDialog;
    private boolean mDismissed = true;
    private boolean mViewDestroyed;

    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        manager.beginTransaction().add(this, tag).commit();
    }

    public void dismiss() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (getFragmentManager() != null) {
            // Removal always allows state loss here, whereas in the support library dismiss()
            // commits normally and throws once the activity has saved its state; only
            // dismissAllowingStateLoss() allows the loss there.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    @Override
    View performCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewDestroyed = false;
        mDialog = onCreateDialog(savedInstanceState);
        View view = super.performCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            mDialog.setContentView(view);
        }
        mDialog.setOwnerActivity(getActivity());
        mDialog.setOnCancelListener(this);
        mDialog.setOnDismissListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDialog != null) {
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDialog != null) {
            mDialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialog != null) {
            mViewDestroyed = true;
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!mViewDestroyed) {
            dismiss();
        }
    }
}
