package com.sothree.umano.audio;

import com.sothree.umano.fragments.ClipListFragment2;
import com.sothree.umano.fragments.InfoDialogFragment;

/**
 * Each override returns a new instance: b() an InfoDialogFragment and c() a ClipListFragment2.
 */
public class AudioFragmentFactory extends android.support.v7.app.af {

    @Override
    public android.support.v7.app.y b() {
        return createPlayerFragment();
    }

    @Override
    public android.support.v7.app.ae c() {
        return createClipListFragment();
    }

    public InfoDialogFragment createPlayerFragment() {
        return new InfoDialogFragment();
    }

    public ClipListFragment2 createClipListFragment() {
        return new ClipListFragment2();
    }

}
