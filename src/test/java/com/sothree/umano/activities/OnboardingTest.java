/*
 * Drives a signed-in user through onboarding, starting from the home screen and returning to it.
 * Home starts onboarding for a result, and the test pauses and stops home before building
 * onboarding from that same intent. It picks two channels and starts, then compares the picked
 * names with the followed channels fetched back from the server. Finally it hands the result to
 * home and resumes it, expecting the welcome dialog.
 */
package com.sothree.umano.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Channel;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Host.Runner.class)
public class OnboardingTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @Test
    public void followsThePickedChannelsThenWelcomesOnTheHomeScreen() throws Exception {
        Host.signedIn("ann@example.com");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Reusing the intent that home started gives onboarding exactly the extras home put on it.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());
        // Home is paused and stopped, as it would be while onboarding is in front; it is started
        // and resumed again only after the result has been handed back.
        controller.pause().stop();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        ViewGroup rows = (ViewGroup) onboarding.findViewById(R.id.layout_channels);
        // Channel rows fill in asynchronously, so clicking can start only once at least one row
        // exists.
        Host.waitFor(() -> rows.getChildCount() > 0);

        // the first two channels of the first row are picked
        ViewGroup row = (ViewGroup) rows.getChildAt(0);
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            row.getChildAt(i).findViewById(R.id.image).performClick();
            // Each label is read from the same child that was just clicked, so the list keeps
            // click order, and the comparison below depends on that order.
            picked.add(((TextView) row.getChildAt(i).findViewById(R.id.txt_label_name)).getText().toString());
        }
        onboarding.findViewById(R.id.start_button).performClick();
        Host.waitFor(onboarding::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());

        UmanoApplication app = (UmanoApplication) home.getApplication();
        assertTrue(app.getCurrentUser().isWarmWelcomeCompleted());
        List<String> followed = new ArrayList<>();
        for (Channel channel : ApiClient.getInstance(app)
                .execute(new ApiRequest(ApiEndpoint.USER_CHANNELS, null, null)).getChannels()) {
            followed.add(channel.getName());
        }
        // List equality also requires the server to return the followed channels in the order they
        // were picked.
        assertEquals(picked, followed);

        // The result is delivered before start and resume, so home already holds it when it
        // resumes and the welcome dialog can be checked straight after.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, null);
        controller.start().resume();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(home.getString(R.string.onboarding_after_header),
                ((TextView) welcome.findViewById(R.id.lbl_dialog_header)).getText().toString());
    }
}
