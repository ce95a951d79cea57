package com.sothree.umano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sothree.umano.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BackendServer;

/**
 * The start command (see the README): starts the backend stand-in on this machine, then the app's
 * launcher under Robolectric as its host, as on a first start, and prints what each screen shows.
 * Not part of the test run (its name is no test's): mvn -B -q test -Dtest=StartApp
 */
@RunWith(Host.Runner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        System.out.println("Backend stand-in at " + server.url);
        HomeActivity home = Host.startFromLauncher();
        print(home);
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next != null) {
            System.out.println("It then opens " + next.getComponent().getShortClassName());
        }
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Host.shownTexts(activity)) {
            System.out.println("  " + text);
        }
    }
}
