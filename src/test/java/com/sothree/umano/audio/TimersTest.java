/*
 * Checks the sleep timer and the alarm clock by working their dialogs, then firing the alarms that
 * Robolectric's ShadowAlarmManager holds. timeReaches stands in for the clock. The sleep-timer
 * test sets, clears and sets again, and only the last setting may pause playback. The alarm test
 * sets a 7:00 alarm from the settings and fires it. It then opens HomeActivity from the intent the
 * alarm starts and expects the paused clip to play.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;

import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimersTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void sleepTimerPausesPlaybackWhenItGoesOffAlsoWhenSetAgainAfterAClear() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        UmanoApplication app = (UmanoApplication) home.getApplication();
        Player player = Player.playFromFeed(home, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        Player.chooseFromMenu(home, R.id.menu_sleep_timer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_set_update).performClick();
        Host.idle();
        // Pressing set without changing the dialog is expected to choose 30 minutes.
        assertEquals("Playback stops in 30 minutes.", ShadowToast.getTextOfLatestToast());
        // The trigger should be now + 30 × 60000 = now + 1800000 ms, checked within 1000 ms
        // because the clock moves between setting and checking.
        assertEquals(System.currentTimeMillis() + 30 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime, 1000);
        // cleared, it pauses nothing
        Player.chooseFromMenu(home, R.id.menu_sleep_timer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_clear).performClick();
        // After the clear, firing everything due now must pause nothing, so player.deliver() is
        // expected to return 0.
        timeReaches(alarms, System.currentTimeMillis());
        assertEquals(0, player.deliver());

        Player.chooseFromMenu(home, R.id.menu_sleep_timer);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_set_update).performClick();
        Host.idle();
        // Firing up to 1 s past 30 minutes from now makes the newly set alarm due.
        timeReaches(alarms, System.currentTimeMillis() + 30 * 60000 + 1000);
        player.waitFor(PlayerState.PAUSED);
    }

    @Test
    public void alarmClockOpensTheAppAndPlaysTheQueue() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        UmanoApplication app = (UmanoApplication) home.getApplication();
        // The clip is paused here so that the alarm has something to start playing again.
        Player player = Player.playFromFeed(home, 1);
        Clip clip = DataManager.getInstance(app).getCurrentClip();
        home.findViewById(R.id.now_playing_play_pause).performClick();
        player.waitFor(PlayerState.PAUSED);

        // an alarm set in the settings, then cleared; then one set for 7:00
        AutoPlayTest.tapSetting("Alarm clock");
        // Set and then clear come first, so the final 7:00 alarm is the one checked after an
        // earlier clear.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_set_update).performClick();
        AutoPlayTest.tapSetting("Alarm clock");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_clear).performClick();
        AutoPlayTest.tapSetting("Alarm clock");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's TimePicker is the first child of layout_content.
        TimePicker picker = (TimePicker) ((ViewGroup) dialog.findViewById(R.id.layout_content)).getChildAt(0);
        picker.setHour(7);
        picker.setMinute(0);
        dialog.findViewById(R.id.btn_set_update).performClick();
        Host.idle();
        // The expected time is 7:00:00.000 today, or tomorrow if that has passed.
        Calendar seven = Calendar.getInstance();
        seven.set(Calendar.HOUR_OF_DAY, 7);
        seven.set(Calendar.MINUTE, 0);
        seven.set(Calendar.SECOND, 0);
        seven.set(Calendar.MILLISECOND, 0);
        // Example: run at 9:30, today's 7:00 is already past, so one day is added and the alarm is
        // due tomorrow at 7:00.
        if (seven.getTimeInMillis() < System.currentTimeMillis()) {
            seven.add(Calendar.DATE, 1);
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        assertEquals(seven.getTimeInMillis(), app.getLastAlarmTime());

        // it goes off: the app opens on the queue and plays it, and the alarm goes off again a day later
        timeReaches(alarms, seven.getTimeInMillis());
        // A started activity is only recorded by Robolectric. The test reads the intent and builds
        // HomeActivity from it to play the queue.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("extra_play_queue", false));
        // The alarm repeats daily, so the next one is due INTERVAL_DAY (86400000 ms) after the
        // first.
        assertEquals(seven.getTimeInMillis() + AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().triggerAtTime);
        Robolectric.buildActivity(HomeActivity.class, open).setup();
        Host.idle();
        player.waitFor(PlayerState.PLAYING);
        assertTrue(shadowOf(player.mediaPlayer()).isReallyPlaying());
        // The clip that plays must be the one current before the alarm.
        assertEquals(clip, DataManager.getInstance(app).getCurrentClip());
    }

    /** The host's alarm service once the clock reaches this time: each alarm due goes off, in order. */
    private static void timeReaches(ShadowAlarmManager alarms, long time) {
        ShadowAlarmManager.ScheduledAlarm alarm;
        // The loop stops once nothing is scheduled or the earliest alarm lies after the given
        // time. The looper is idled after each alarm so that its receivers run before the next
        // fires.
        while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.triggerAtTime <= time) {
            alarms.fireAlarm(alarm);
            Host.idle();
        }
    }
}
