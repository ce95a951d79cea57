package com.sothree.umano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.activities.StartupActivity;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.rules.ExternalResource;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.Sandbox;

import backend.BackendServer;

/**
 * Plays the host's part for the tests: runs the main looper and the clock while the app's
 * background work (loaders, Picasso, the backend stand-in) finishes, and reads what a screen
 * shows.
 */
public final class Host {
    private Host() {
    }

    /**
     * The static fields that hold what the app (and the stand-ins) keep for the life of their
     * process, made on first use: singletons, caches, flags.
     */
    private static final String[] PROCESS_STATE = {
            "com.sothree.umano.AppEnvironment#instance",
            "com.sothree.umano.activities.BaseActivity#loadingDialog",
            "com.sothree.umano.activities.BaseActivity#pendingLoaderId",
            "com.sothree.umano.audio.CastPlaybackManager#instance",
            "com.sothree.umano.audio.CastPlaybackService#running",
            "com.sothree.umano.audio.DownloadNotificationService#running",
            "com.sothree.umano.audio.PlaybackController#instance",
            "com.sothree.umano.audio.StreamingPlaybackService#running",
            "com.sothree.umano.data.ClipDatabaseHelper#instance",
            "com.sothree.umano.data.ClipDownloader#instance",
            "com.sothree.umano.data.DataManager#instance",
            "com.sothree.umano.data.SyncServiceClips#syncAdapter",
            "com.sothree.umano.data.SyncServiceMyPlaylist#syncAdapter",
            "com.sothree.umano.login.ShareManager#instance",
            "com.sothree.umano.network.ApiClient#instance",
            "com.sothree.umano.util.ListenCounter#counts",
            "com.sothree.umano.util.ListenCounter#disabled",
            "com.sothree.umano.util.MixpanelTracker#instance",
            "com.sothree.umano.util.NotificationHelper#coalescedNotifications",
            "com.sothree.umano.util.PackageValidator#allowedCallers",
            "com.sothree.umano.util.StorageUtils#storageRemovable",
            "android.support.v4.content.LocalBroadcastManager#mInstance",
            "android.support.v7.b.r#instance",
            "com.facebook.Session#activeSession",
            "com.facebook.Session#activeSessionCallbacks",
            "com.facebook.widget.WebDialog#postCount",
    };

    /**
     * Finding no removable storage on the host machine, the app keeps its downloads under this
     * path, relative to the working directory (a device would refuse it). Each test's device starts
     * with it empty.
     */
    private static final java.io.File REMOVABLE_STORAGE = new java.io.File("sdcard not found");

    private static void deleteAll(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteAll(files[i]);
        }
        file.delete();
    }

    /**
     * The test runner of the app's tests: the app's process ends with each test, as the host ends
     * it, so the next test starts a new process with no static state left from this one.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            deleteAll(REMOVABLE_STORAGE);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }

        @Override
        protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
            deleteAll(REMOVABLE_STORAGE);
            try {
                endProcess(bootstrappedMethod.getDeclaringClass().getClassLoader());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            super.afterTest(method, bootstrappedMethod);
        }

        private static void endProcess(ClassLoader loader) throws ReflectiveOperationException {
            for (String entry : PROCESS_STATE) {
                String[] classAndField = entry.split("#");
                Field field = loader.loadClass(classAndField[0]).getDeclaredField(classAndField[1]);
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (java.util.Collection.class.isAssignableFrom(type) && Modifier.isFinal(field.getModifiers())) {
                    ((java.util.Collection<?>) field.get(null)).clear();
                } else {
                    field.set(null, type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null);
                }
            }
        }
    }

    /** The backend stand-in of one test: started on a free port before it, stopped after it. */
    public static final class Backend extends ExternalResource {
        private BackendServer server;

        public BackendServer server() {
            return server;
        }

        @Override
        protected void before() throws Exception {
            server = BackendServer.start();
        }

        @Override
        protected void after() {
            server.stop();
            System.clearProperty("backend.url");
        }
    }

    /** Runs the main looper, moving the clock on, until the condition holds (at most 30 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** Runs what the main looper holds, moving the clock on by 50 ms. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The first start as the host runs it: the launcher hands the new user to the intro, whose
     * "get started" registers an anonymous user and comes back home. Returns the home screen.
     */
    public static HomeActivity startFromLauncher() throws Exception {
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        Intent toIntro = shadowOf(launcher).getNextStartedActivity();
        if (toIntro == null || !StartupActivity.class.getName().equals(toIntro.getComponent().getClassName())) {
            throw new AssertionError("the launcher did not hand over to the intro: " + toIntro);
        }
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, toIntro).setup().get();
        UmanoApplication app = (UmanoApplication) startup.getApplication();
        // the intro's pages are swiped through to the last one, which holds the buttons
        ViewPager intro = (ViewPager) startup.findViewById(R.id.viewpager);
        waitFor(() -> app.getDefaults() != null && intro.isShown());
        intro.setCurrentItem(intro.getAdapter().getCount() - 1);
        waitFor(() -> visible(startup, R.id.btn_get_started) != null);
        visible(startup, R.id.btn_get_started).performClick();
        waitFor(() -> app.getCurrentUser() != null);
        Intent home = shadowOf(startup).getNextStartedActivity();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        idle();
        return activity;
    }

    /**
     * A person who signed up with an email before: registered with the backend through the app's
     * own client, with the defaults the intro would have loaded, and stored as the current user
     * (as SignUpActivity.launchHome stores a user). Returns the user.
     */
    public static User signedIn(String email) {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        ApiClient client = ApiClient.getInstance(app);
        app.setDefaults(client.execute(new ApiRequest(ApiEndpoint.DEFAULTS_LOAD, null, null)).getDefaults());
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", "secret1"));
        params.add(new BasicNameValuePair("name", "Ann Reader"));
        params.add(new BasicNameValuePair("pid", email.substring(0, email.indexOf('@'))));
        params.add(new BasicNameValuePair("timezone", "0"));
        User user = client.execute(new ApiRequest(ApiEndpoint.USER_REGISTER, null, params)).getUser();
        app.setCurrentUser(user);
        return user;
    }

    /** The shown view with this id, or null. */
    public static View visible(Activity activity, int id) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, int id, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The texts a screen shows, in the order of its views. */
    public static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        addTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void addTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
