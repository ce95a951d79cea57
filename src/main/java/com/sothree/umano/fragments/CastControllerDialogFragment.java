package com.sothree.umano.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.sothree.umano.dialog.CastControllerDialog;

/**
 * The controller dialog of the connected cast device: builds a new CastControllerDialog each time
 * the dialog is created; saved state is not read.
 */
public class CastControllerDialogFragment extends android.support.v7.app.ae {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new CastControllerDialog(getActivity());
    }

}
