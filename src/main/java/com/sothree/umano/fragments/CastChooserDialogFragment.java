/*
 * Dialog fragment whose onCreateDialog builds a fresh CastChooserDialog on the hosting activity
 * each time a dialog is needed.
 */
package com.sothree.umano.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.sothree.umano.dialog.CastChooserDialog;

public class CastChooserDialogFragment extends android.support.v7.app.y {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new CastChooserDialog(getActivity());
    }

}
