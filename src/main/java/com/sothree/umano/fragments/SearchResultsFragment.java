/*
 * Shows search results in a pager of one or two pages, depending on the search type, and drives
 * the toolbar's search view. newInstance packs the type, query and label into arguments, and
 * onCreate reads them back; a saved query takes priority over the query in the arguments.
 * SearchPagerAdapter reads the package-private query, searchType and label fields directly, so
 * setQuery changes the query and then notifies the adapter to rebuild its pages. The options-menu
 * methods look up the search item and set its iconified state and hint from the type and query.
 */
package com.sothree.umano.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.sothree.umano.R;
import com.sothree.umano.data.Label;

/**
 * Fragment class for search results.
 */
public class SearchResultsFragment extends BasePagerFragment {

    protected MenuItem searchMenuItem;
    protected SearchView searchView;
    /**
     * Read by SearchPagerAdapter when it builds pages; it is an empty string after onCreate unless
     * the arguments or saved state supply one.
     */
    String query;
    /**
     * Falls back to CLIPS_AND_CHANNELS when the type is missing or unknown.
     */
    SearchType searchType;
    /**
     * Set only when the arguments carry a label and an activity is attached during onCreate;
     * otherwise null.
     */
    Label label;

    /**
     * Null parameters are left out of the bundle, so the containsKey checks in onCreate keep their
     * defaults; the type is stored by its enum name and read back with Enum.valueOf.
     */
    public static SearchResultsFragment newInstance(SearchType searchType, String query, Label label) {
        final SearchResultsFragment fragment = new SearchResultsFragment();
        final Bundle args = new Bundle();
        if (searchType != null) {
            args.putString("extra_type", searchType.toString());
        }
        if (query != null) {
            args.putString("extra_query", query);
        }
        if (label != null) {
            args.putParcelable("extra_label", label);
        }
        fragment.setArguments(args);

        return fragment;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Returns the label's id, or null when there is no label.
     */
    public String getLabelName() {
        return label == null ? null : label.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are set before the arguments are read, so a missing key leaves them in place.
        searchType = SearchType.CLIPS_AND_CHANNELS;
        query = "";

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("extra_type")) {
                try {
                    // An unknown name throws IllegalArgumentException, which is caught and falls
                    // back to the combined type.
                    searchType = Enum.valueOf(SearchType.class, args.getString("extra_type"));
                } catch(IllegalArgumentException exc) {
                    searchType = SearchType.CLIPS_AND_CHANNELS;
                }
            }
            if (args.containsKey("extra_label") && getActivity() != null) {
                label = args.getParcelable("extra_label");
            }
        }
        // A saved state holds the latest query, so it wins over the one first passed in. For
        // example, a fragment created with "news" and later given setQuery("sports") comes back
        // with "sports" after recreation.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("extra_query")) {
            query = savedInstanceState.getString("extra_query");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Iconifying on pause means the search view is collapsed when the fragment returns.
        if (searchView != null) {
            searchView.setIconified(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate when the fragment is recreated.
        outState.putString("extra_query", query);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The search view is taken from the menu item each time the menu is built, so searchView
        // stays null until this runs.
        searchMenuItem = menu.findItem(R.id.menu_item_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Skipped while the fragment is detached or has no activity.
        if (getActivity() != null && !isDetached()) {
            searchMenuItem.setVisible(true);
            MenuItemCompat.collapseActionView(searchMenuItem);
            if (searchView != null) {
                // Channel searches and searches that already have a query start collapsed; an
                // empty clip or combined search opens the field and gives it focus.
                if (searchType == SearchType.CHANNELS || !TextUtils.isEmpty(query)) {
                    searchView.setIconified(true);
                }
                else {
                    searchView.setIconified(false);
                    searchView.requestFocus();
                }

                // The general hint is replaced by a channel- or article-specific hint for
                // single-type searches.
                String searchHint = getString(R.string.search_hint);
                if (searchType == SearchType.CHANNELS) {
                    searchHint = getString(R.string.search_hint_channels);
                } else if (searchType == SearchType.CLIPS) {
                    searchHint = getString(R.string.search_hint_articles);
                }
                searchView.setQueryHint(searchHint);
            }
        }
    }

    /**
     * Sets the query to be used with this search.
     *
     * @param query The query.
     */
    public void setQuery(String query) {
        // The query is updated before the notify call because getItem reads owner.query while
        // pages are rebuilt. pagerAdapter must already be set by onCreateView before this method
        // is called.
        this.query = query;
        pagerAdapter.notifyDataSetChanged();

        // After a new query is applied, the search field is collapsed.
        if (searchView != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
            searchView.setIconified(true);
        }
    }

    @Override
    public View getHeaderView() {
        return null;
    }

    @Override
    public String getTitle(Context context) {
        // Title priority: a non-empty query, then the channel-add label for channel searches,
        // otherwise the search hint; an empty CLIPS search, for example, gets the search hint.
        return  !TextUtils.isEmpty(query) ? query :
            searchType == SearchType.CHANNELS ?
                    context.getString(R.string.menu_channel_add):
                    context.getString(R.string.search_hint);
    }

    @Override
    public String getSubtitle(Context context) {
        return null;
    }

    @Override
    protected int getInitialPage() {
        return 0;
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        return new SearchPagerAdapter(this, getChildFragmentManager());
    }

    @Override
    public boolean isSearchable() {
        // Only the combined search type reports itself as searchable.
        return searchType == SearchType.CLIPS_AND_CHANNELS;
    }
}
