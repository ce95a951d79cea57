/*
 * Opens the subscription-length dialog when clicked. It logs a "premium.buy" event and builds an
 * alert whose button labels and listeners depend on how many option labels were given. Each
 * listener buys the SKU at the same index as its label.
 */
package com.sothree.umano.fragments;

import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.util.MixpanelTracker;

class SubscriptionLengthClickListener implements View.OnClickListener {

    final PremiumFragment fragment;
    final String[] options;

    SubscriptionLengthClickListener(PremiumFragment fragment, String[] options) {
        this.fragment = fragment;
        this.options = options;
    }

    @Override
    public void onClick(View v) {
        MixpanelTracker.getInstance(fragment.getActivity()).track("premium.buy");
        // options must hold at least one label. With three, the labels are passed as options[2],
        // options[1], options[0]. With two, the first label is null. With one, only options[0] is
        // passed, in the middle position.
        final AlertDialog dialog = new AlertDialog(fragment.getActivity(),
                fragment.getResources().getString(R.string.lbl_subscription_length_dialog_title),
                fragment.getResources().getString(R.string.lbl_subscription_length_dialog_text),
                options.length > 2 ? options[2] : null,
                options.length > 1 ? options[1] : options[0],
                options.length > 1 ? options[0] : null);

        // The middle listener buys skus[2] and exists only when options[2] does.
        if (options.length > 2) {
            dialog.setMidListener(new LongOptionClickListener(this, dialog));
        }
        if (options.length > 1) {
            dialog.setCancelListener(new ShortOptionClickListener(this, dialog));
        }
        // The OK listener is always attached; it buys skus[1] with two or more options and skus[0]
        // with one.
        dialog.setOkListener(new DefaultOptionClickListener(this, dialog));

        dialog.show();
    }
}
