/*
 * Keeps a weak reference to the hosting activity, but only when that activity implements
 * BrowseView. The reference is set in onAttach and cleared in onDetach. On each resume the
 * fragment sends its header look to that activity: alpha 0 and transparent when
 * isTransparentHeader returns true, otherwise alpha 255 and opaque. Subclasses override
 * isTransparentHeader and isSearchable, and both default to false.
 */
package com.sothree.umano.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.sothree.umano.login.BrowseView;

import java.lang.ref.WeakReference;

/**
 * Base functionality of a fragment that maintains a reference to its container activity,
 * while providing generic navigation information.
 */
public abstract class ActivityAwareFragment extends Fragment implements FragmentInfo {

    protected WeakReference<BrowseView> activityRef;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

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
        
        // The weak reference can be cleared by garbage collection while the field is still set, so
        // both checks are needed.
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
