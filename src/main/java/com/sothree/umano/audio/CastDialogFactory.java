/*
 * Both overrides only delegate to the public create methods, so a subclass that overrides
 * createPlayerFragment or createClipListFragment changes what b() and c() hand back without
 * touching them.
 */
package com.sothree.umano.audio;

import com.sothree.umano.fragments.CastControllerDialogFragment;
import com.sothree.umano.fragments.CastChooserDialogFragment;

/**
 * Each override returns a new instance: b() an CastChooserDialogFragment and c() a CastControllerDialogFragment.
 */
public class CastDialogFactory extends android.support.v7.app.af {

    @Override
    public android.support.v7.app.y b() {
        return createPlayerFragment();
    }

    @Override
    public android.support.v7.app.ae c() {
        return createClipListFragment();
    }

    /**
     * Despite its name, this builds the chooser dialog fragment.
     */
    public CastChooserDialogFragment createPlayerFragment() {
        return new CastChooserDialogFragment();
    }

    public CastControllerDialogFragment createClipListFragment() {
        return new CastControllerDialogFragment();
    }

}
