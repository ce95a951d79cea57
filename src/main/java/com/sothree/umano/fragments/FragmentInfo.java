/*
 * Describes what a hosting screen asks of a fragment: search support, title and subtitle text, a
 * header view and header transparency.
 */
package com.sothree.umano.fragments;

import android.content.Context;
import android.view.View;

public interface FragmentInfo {
    public boolean isSearchable();
    public String getTitle(Context context);
    public String getSubtitle(Context context);
    public View getHeaderView();
    public boolean isTransparentHeader();
}
