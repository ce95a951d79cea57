/*
 * Checks that a jingle chosen in the settings is both shown in the settings row and played before
 * a clip. tapSetting opens the jingle dialog; the test taps the row showing News, confirms, then
 * plays the first feed clip and asks the service's sound pool which resource it played.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.activities.SettingsActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroJingleTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void chosenJingleSoundsBeforeTheClip() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();

        SettingsActivity settings = AutoPlayTest.tapSetting("Intro Jingle");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView jingles = (ListView) dialog.findViewById(R.id.jingle_list);
        ArrayList<View> rows = new ArrayList<>();
        jingles.findViewsWithText(rows, "News", View.FIND_VIEWS_WITH_TEXT);
        View row = rows.get(0);
        // findViewsWithText finds the text view inside the row, so the loop climbs to the list's
        // direct child, the view that performItemClick and getPositionForView expect.
        while (row.getParent() != jingles) {
            row = (View) row.getParent();
        }
        jingles.performItemClick(row, jingles.getPositionForView(row), 0);
        dialog.findViewById(R.id.btn_ok).performClick();
        Host.idle();
        assertTrue(Host.shownTexts(settings).toString(), Host.shownTexts(settings).contains("Intro Jingle: News"));

        Player player = Player.playFromFeed(home, 0);
        // jinglePool is read only after playFromFeed, because the streaming service exists once
        // the play intent has been delivered.
        assertTrue(player.jinglePool().wasResourcePlayed(R.raw.jingle2));
    }
}
