/*
 * List fragment that keeps a weak reference to its hosting activity when that activity implements
 * BrowseView, set in onAttach and cleared in onDetach. On every resume it applies its header
 * setting to that activity: a transparent header gets alpha 0, an opaque one alpha 255.
 * isTransparentHeader and isSearchable both return false unless a subclass overrides them.
 */
package com.sothree.umano.fragments;

import android.app.Activity;
import android.support.v4.app.ListFragment;

import com.sothree.umano.login.BrowseView;

import java.lang.ref.WeakReference;

/**
 * Base functionality of a fragment that maintains a reference to its container activity,
 * while providing generic navigation information.
 */
public abstract class ActivityAwareListFragment extends ListFragment implements FragmentInfo {

    protected WeakReference<BrowseView> activityRef;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that is not a BrowseView leaves activityRef null, so onResume skips the header
        // update.
        if (activity instanceof BrowseView) {
            activityRef = new WeakReference<BrowseView>((BrowseView) activity);
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        activityRef = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().setHeaderAlpha(
                    isTransparentHeader() ? 0 : 255);
            activityRef.get().setTransparentHeader(
                    isTransparentHeader());
        }
    }
    
    public boolean isTransparentHeader() {
        return false;
    }
    
    @Override
    public boolean isSearchable() {
        return false;
    }
}
