/*
 * Starts the app from the launcher with no prior user and checks the home screen it lands on. The
 * test reads the current user from the application, expecting a server id but no email. It then
 * checks the fragments in the main and player containers and the root layout type, and finally
 * checks which activity home starts next.
 */
package com.sothree.umano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;
import com.sothree.umano.fragments.MainPagerFragment;
import com.sothree.umano.fragments.MediaPlayerFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class FirstStartTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void newAnonymousUserReachesTheHomeScreen() throws Exception {
        HomeActivity home = Host.startFromLauncher();

        User user = ((UmanoApplication) home.getApplication()).getCurrentUser();
        // A non-empty id with no email is the shape of an anonymous account.
        assertFalse(user.getMongoId().isEmpty());
        assertFalse(user.hasEmail());
        MainPagerFragment tabs = (MainPagerFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The pager is looked up inside the fragment's own view, so the fragment must already have
        // created that view when setup returns.
        assertEquals(3, ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.player_container) instanceof MediaPlayerFragment);
        assertTrue(home.findViewById(R.id.activity_layout) instanceof SlidingUpPanelLayout);
        // a user who has not completed the welcome gets the onboarding screen
        assertEquals(OnboardingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
