/*
 * A dialog fragment that shows the dialog_loading layout in a translucent, title-less dialog. When
 * the user cancels it, the framework's onCancel runs first, and then the optional listener given
 * to setOnCancelListener is told.
 */
package com.sothree.umano.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.sothree.umano.R;

public class LoadingDialogFragment extends DialogFragment {

    private DialogInterface.OnCancelListener cancelListener;

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs an attached activity, because both the dialog and the inflater come from
        // getActivity.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null));
        return dialog;
    }
}
