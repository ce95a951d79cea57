/*
 * Supplies the four startup pages and their background images; page 0 alone shows the logo and
 * page 3 alone shows the buttons. As a FragmentStatePagerAdapter, it may destroy off-screen page
 * fragments and recreate them through getItem, restoring their saved state.
 */
package com.sothree.umano.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sothree.umano.R;

class StartupPagerAdapter extends FragmentStatePagerAdapter {
    public StartupPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Fixed page count; getBackgroundResource and getItem handle exactly the indices 0 to 3.
        return 4;
    }

    /**
     * Background drawable for a page index; any index outside 0 to 3 returns 0.
     */
    public int getBackgroundResource(int position) {
        switch (position) {
            case 0:
                return R.drawable.background_login0;
            case 1:
                return R.drawable.background_login1;
            case 2:
                return R.drawable.background_login2;
            case 3:
                return R.drawable.background_login3;
            default:
                return 0;
        }
    }

    @Override
    public Fragment getItem(int position) {
        // An index outside 0 to 3 returns null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = StartupPageFragment.newInstance(true, R.string.lbl_startup_header0, R.string.lbl_startup_text0, false);
                break;
            case 1:
                fragment = StartupPageFragment.newInstance(false, R.string.lbl_startup_header1, R.string.lbl_startup_text1, false);
                break;
            case 2:
                fragment = StartupPageFragment.newInstance(false, R.string.lbl_startup_header2, R.string.lbl_startup_text2, false);
                break;
            case 3:
                fragment = StartupPageFragment.newInstance(false, R.string.lbl_startup_header3, R.string.lbl_startup_text3, true);
                break;
        }
        return fragment;
    }
}
