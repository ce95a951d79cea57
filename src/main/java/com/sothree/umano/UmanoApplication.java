/*
 * An Application subclass that keeps app-wide state for the process. onCreate stores the
 * application context, device id and version name in static fields, builds the sleep-timer and
 * alarm-clock broadcasts, and loads the signed-in user. Most settings live in the
 * "UmanoPreferences" SharedPreferences file. Many of them also have a field that works as a lazy
 * cache: the getter reads the preference once while the field is null, and the setter updates the
 * field before it writes. setCurrentUser saves the user, resets per-user flags, sets up or removes
 * the sync account, and then tells every registered UserChangeListener. Push registration goes
 * through either ADM or GCM, chosen by AppEnvironment.isKindleDevice.
 */
package com.sothree.umano;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.reporting.tracking.UserReporter;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.data.AppConfig;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.SyncUtils;
import com.sothree.umano.data.User;
import com.sothree.umano.util.AppRater;
import com.sothree.umano.util.EditorCompat;
import com.sothree.umano.util.ListenCounter;
import com.sothree.umano.util.MixpanelTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UmanoApplication extends Application {

    /**
     * Set in onCreate and null until then, so static helpers such as getAppContext and
     * isSyncActive only work after the application has been created.
     */
    private static Context appContext;
    private static String androidId;
    private static String appVersion;

    /**
     * Each entry pairs a display name with a raw resource id. The names are the only values
     * setJingle keeps, and entry 0 ("Default") is the fallback for getJingle and getJingleResId.
     */
    public static final List<Pair<String,Integer>> jingles = Collections.unmodifiableList(new ArrayList<Pair<String, Integer>>(5) {{
        add(new Pair<String, Integer>("Default", R.raw.bumper1));
        add(new Pair<String, Integer>("Bells", R.raw.jingle1));
        add(new Pair<String, Integer>("News", R.raw.jingle2));
        add(new Pair<String, Integer>("Sunrise", R.raw.jingle3));
        add(new Pair<String, Integer>("Navi", R.raw.jingle4));
    }});

    /**
     * The sleep-timer broadcast. It is replaced by a new instance each time cancelSleepAlarm
     * cancels it.
     */
    private PendingIntent sleepPendingIntent;
    /**
     * Static, unlike the sleep intent, so that the static scheduleAlarm can use it; it is replaced
     * after cancelAlarm.
     */
    private static PendingIntent alarmPendingIntent;

    /**
     * Created in onCreate, and every access is synchronized on the list itself.
     */
    private List<UserChangeListener> listeners;
    private HashMap<String, Typeface> typefaceCache;
    private User currentUser;
    private AppConfig userDefaults;
    /**
     * Null means not yet read from preferences; getPlaybackSpeed fills it on first use.
     */
    private PlaybackSpeed playbackSpeed = null;
    private String castRouteId;
    private String queuePlaylistId;
    private String castSessionId;
    private String lastVersion;
    /**
     * Held in memory only; it is never written to preferences, so it starts at 0 in each process.
     */
    private int playbackState;
    private Long notificationsFetchTime;
    private Integer currentQueuePosition;
    public FeedSortType feedSortType;
    /**
     * An in-memory copy of boolean preferences read and written through getFlag and setFlag. It is
     * emptied when the user changes or clearDefaults runs, so the next getFlag rereads the stored
     * value.
     */
    private Map<String,Boolean> flagCache;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Class.forName initializes the class, so AsyncTask's static setup runs here on the
            // main thread, before other code touches it.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // This must run before anything calls getAppContext or isSyncActive.
        appContext = getApplicationContext();
        androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package leaves an empty version name rather than a stale or null field.
            appVersion = "";
        }

        // Both collections are created here, so addListener, getFlag and similar methods must not
        // run before onCreate.
        listeners = new ArrayList<UserChangeListener>();
        flagCache = new HashMap<String,Boolean>();

        // Both broadcasts use the same action, so the distinct request codes (2000 and 2001) are
        // what keep the two PendingIntents apart.
        sleepPendingIntent = createMusicIntent(2000);
        alarmPendingIntent = createMusicIntent(2001);

        // getCurrentUser loads the stored user here, so the tracker is identified with it, or with
        // null when no one is signed in.
        MixpanelTracker.getInstance(this).identify(getCurrentUser());
        ListenCounter.loadListenCounts(this);
    }

    /**
     * The broadcast of the sleep timer (key code 2000, pause) or the alarm clock (2001, play the
     * queue), with the key code as its request code.
     */
    private PendingIntent createMusicIntent(int keyCode) {
        Intent intent = new Intent("com.sothree.umano.remote.MUSIC_INTENT");
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return PendingIntent.getBroadcast(getApplicationContext(), keyCode, intent, 0);
    }

    @Override
    public void onTerminate() {
        PlaybackController.release();
        DataManager.release(this);
        super.onTerminate();
    }

    /**
     * Removing before adding means a listener registered twice appears once and moves to the end
     * of the notification order. A null listener is ignored.
     */
    public void addListener(UserChangeListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
                listeners.add(listener);
            }
        }
    }

    public void removeListener(UserChangeListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    public boolean isOnline() {
        return isNetworkAvailable(false);
    }

    /**
     * With isWiFiOnly false, any active network that is connected counts.
     */
    public boolean isNetworkAvailable(boolean isWiFiOnly) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // With isWiFiOnly true, only the Wi-Fi network's state counts, even when another network
        // is active and connected.
        if (isWiFiOnly) {
            NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWifi.isConnected();
        } else {
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
    }

    public static boolean isSyncActive() {
        // Only the first account of this type is checked. No account gives false, and this needs
        // appContext, which onCreate sets.
        Account[] accounts = AccountManager.get(appContext).getAccountsByType("com.sothree.umano");
        return (accounts != null && accounts.length != 0) && ContentResolver.isSyncActive(accounts[0], "com.sothree.umano.data.myplaylist");
    }

    /**
     * For code that has no Context of its own (ApiRequest reads the stored user through it).
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static String getAndroidId() {
        return androidId;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * The raw offset leaves out daylight saving, and integer division truncates toward zero. For
     * example, +5:30 (19,800,000 ms) gives 5 and -3:30 gives -3.
     */
    public static int getTimezoneOffsetHours() {
        Calendar mCalendar = Calendar.getInstance();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        int mGMTOffset = mTimeZone.getRawOffset();
        return mGMTOffset / 1000 / 60 / 60;
    }

    public Typeface getDefaultTypeface() {
        return getTypeface(null);
    }

    /**
     * A null type means "Regular". Each font file is loaded from assets once per process and then
     * served from the cache; "Bold", for instance, loads fonts/Roboto-Bold.ttf.
     */
    public Typeface getTypeface(String type) {

        if (typefaceCache == null) {
            typefaceCache = new HashMap<String, Typeface>();
        }

        if (type == null) {
            type = "Regular";
        }

        Typeface tempTypeface = typefaceCache.get(type);

        if (tempTypeface == null) {
            tempTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-" + type + ".ttf");
            typefaceCache.put(type, tempTypeface);
        }

        return tempTypeface;
    }

    public String getLastVersion() {
        // Read from preferences only once. It is an empty string until saveLastVersion has been
        // called in some earlier or current run.
        if (lastVersion == null) {
            SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
            lastVersion = prefs.getString("UmanoLastVersion", "");
        }
        return lastVersion;
    }

    public void saveLastVersion() {
        // Updates the cached field as well as the stored value, so getLastVersion matches
        // getAppVersion right after this call.
        lastVersion = getAppVersion();
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UmanoLastVersion", lastVersion);
        EditorCompat.applyPreferences(editor);
    }

    public void clearDefaults() {
        // The defaults are read before the wipe so they can be written back afterwards. Every
        // other key in UmanoPreferences, including the stored user, is removed. In-memory fields
        // such as currentUser are not reset here.
        AppConfig defaultConfig = getDefaults();

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().clear());
        if (defaultConfig != null) {
            setDefaults(defaultConfig);
        }
        // The flag cache is emptied so getFlag stops serving values that were just wiped from
        // storage.
        flagCache.clear();
    }

    public AppConfig getDefaults() {
        // The memory copy wins. Otherwise the stored JSON is parsed once, and the result is null
        // when nothing is stored.
        if (userDefaults != null) {
            return userDefaults;
        }

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        String userString = prefs.getString("UmanoDefaults", null);

        if (userString != null) {
            try {
                JSONObject obj = new JSONObject(userString);
                userDefaults = AppConfig.fromJson(obj);

            } catch (JSONException e) {
                // Unparseable JSON is removed from storage, so later calls find nothing instead of
                // failing again.
                setDefaults(null);
            }
        }

        return userDefaults;
    }

    public void setDefaults(AppConfig userDefaults) {

        this.userDefaults = userDefaults; // update memory

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The saved string is what getDefaults later parses as JSON. A null config deletes the
        // key.
        String userString = (userDefaults != null) ? userDefaults.toString() : null;

        if (userString != null) {
            editor.putString("UmanoDefaults", userString);
        } else {
            editor.remove("UmanoDefaults");
        }
        EditorCompat.applyPreferences(editor);
    }

    public User getCurrentUser() {
        // While no user is stored, this returns null and rereads preferences on every call.
        if (this.currentUser != null) {
            return this.currentUser;
        } else {
            this.currentUser = loadUser(this);
        }

        return this.currentUser;
    }

    /**
     * Static so code with only a Context can read the user. Missing or unparseable JSON yields
     * null, and the parse error is dropped.
     */
    public static User loadUser(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        String userString = prefs.getString("UmanoCurrentUser", null);

        User user = null;
        if (userString != null) {
            try {
                JSONObject obj = new JSONObject(userString);
                user = User.fromJson(obj);
            } catch (JSONException e) {
            }
        }

        return user;
    }

    public synchronized void setCurrentUser(User currentUser) {

        User previousUser = this.currentUser;
        this.currentUser = currentUser;

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // A change means either side is null or the two ids differ. Saving the same user again,
        // for example after a profile edit, keeps the stored write-permission key and the cached
        // flags.
        boolean userChanged = currentUser == null || previousUser == null || !currentUser.getMongoId().equals(previousUser.getMongoId());
        if (userChanged) {
            // This removal is only queued in the editor. It takes effect with the single apply
            // below, together with the user write.
            editor.remove("UmanoFBWritePermissions");
            flagCache.clear();

            // prompt user again
            AppRater.resetPrompts(getApplicationContext());
        }

        String userString = currentUser != null ? currentUser.toString() : null;

        if (userString != null) {
            editor.putString("UmanoCurrentUser", userString);

            // sync changes
            if (currentUser.hasEmail()) {
                SyncUtils.syncAccount(getApplicationContext(), currentUser);
            }

            UserReporter.setUserEmail(currentUser.getEmailOrAnonymous());
            UserReporter.setUserId(currentUser.getMongoId());
        } else {
            editor.remove("UmanoCurrentUser");

            if (previousUser != null && previousUser.hasEmail()) {
                SyncUtils.removeAccount(getApplicationContext(), previousUser);
            }
        }
        // One apply covers every edit queued above.
        EditorCompat.applyPreferences(editor);

        // reset download playlist if not premium
        if (this.currentUser == null || !this.currentUser.isPremium()) {
            setFlag("UmanoDownloadPlaylist", false);
        }

        // sync playlist add to setting
        if (this.currentUser != null) {
            if (!this.currentUser.isPlaylistAddToBottom() && getFlag("UmanoPlaylistAddToBottom")) {
                this.currentUser.setPlaylistAddToBottom(true);
            }
            setFlag("UmanoPlaylistAddToBottom", this.currentUser.isPlaylistAddToBottom());
        }

        MixpanelTracker.getInstance(this).setUserProperties(currentUser);

        // Callbacks run while the lock is held, and the list is being iterated, so a listener must
        // not add or remove listeners inside onUserChanged. Other threads calling addListener wait
        // until all callbacks finish.
        synchronized (listeners) {
            for (UserChangeListener listener : listeners) {
                listener.onUserChanged(previousUser, this.currentUser);
            }
        }
    }

    public void registerForPush() {
        // Register if not registered, or if the app has been updated
        String pushId = getPushRegistrationId();
        // Registers when there is no id yet, or when the stored version code differs from the
        // installed one.
        if (TextUtils.isEmpty(pushId) || !isPushRegistrationCurrent()) {

            if (AppEnvironment.isKindleDevice()) {
                try {
                    // This check is for platform compatibility.
                    Class.forName("com.amazon.device.messaging.ADM");
                    final ADM adm = new ADM(this);
                    // With an existing ADM id, nothing more is done.
                    if (adm.getRegistrationId() == null) {
                        adm.startRegister();
                    }
                } catch (ClassNotFoundException e) {
                    // nothing
                }
            } else {
                try {
                    GCMRegistrar.a(this);
                    GCMRegistrar.b(this);
                    // Any exception here is swallowed. The id then stays empty, so the next
                    // registerForPush call tries again.
                    GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                } catch (Exception e) {
                    // nothing
                }
            }
        }
    }

    public void unregisterForPush() {
        if (AppEnvironment.isKindleDevice()) {
            try {
                // This check is for platform compatibility.
                Class.forName("com.amazon.device.messaging.ADM");
                final ADM adm = new ADM(this);
                adm.startUnregister();
            } catch (ClassNotFoundException e) {
                // nothing
            }
        } else {
            try {
                // Only UnsupportedOperationException is caught; other exceptions reach the caller.
                GCMRegistrar.c(getApplicationContext());
            } catch (UnsupportedOperationException e) {
            }
        }
    }

    public String getPushRegistrationId() {
        if (AppEnvironment.isKindleDevice()) {
            try {
                // This check is for platform compatibility.
                Class.forName("com.amazon.device.messaging.ADM");
                final ADM adm = new ADM(this);
                String regId = adm.getRegistrationId();
                // An empty id is turned into null, so callers only need a single null or empty
                // check.
                return !TextUtils.isEmpty(regId) ? regId : null;
            } catch (ClassNotFoundException e) {
                // nothing
                return null;
            }
        } else {
            try {
                String regId = GCMRegistrar.f(getApplicationContext());
                return !TextUtils.isEmpty(regId) ? regId : null;
            } catch (UnsupportedOperationException e) {
                return null;
            }
        }
    }

    public boolean isPushRegistrationCurrent() {
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        // 0 when never saved. Example: stored 41 and installed 42 after an update gives false, so
        // registerForPush registers again.
        int registeredVersion = prefs.getInt("UmanoGCMAppVersion", 0);
        try {
            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            return registeredVersion == currentVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void savePushAppVersion() {
        int appVersion = 0;
        try {
            // A failed lookup stores 0, the same value isPushRegistrationCurrent reads when
            // nothing was saved.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // nothing
        }
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putInt("UmanoGCMAppVersion", appVersion));
    }

    public boolean getFlag(String key) {
        // Served from the cache when present. Otherwise the stored value is read, with false for a
        // missing key, and cached for later calls.
        if (flagCache.containsKey(key) && flagCache.get(key) != null) {
            return flagCache.get(key);
        }

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        Boolean value = prefs.getBoolean(key, false);
        flagCache.put(key, value);
        return value;
    }

    public void setFlag(String key, boolean value) {
        // The cache is updated before the asynchronous write, so the next getFlag sees the new
        // value at once.
        flagCache.put(key, value);

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putBoolean(key, value));
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(int playbackState) {
        this.playbackState = playbackState;
    }

    public void setPlaybackSpeed(PlaybackSpeed playbackSpeed) {
        // PlaybackSpeed values are compared by identity, so storage is written only when the speed
        // really changes. The saved string is read back with valueOf.
        if (this.playbackSpeed != playbackSpeed) {
            this.playbackSpeed = playbackSpeed;

            // save playback speed
            SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
            EditorCompat.applyPreferences(prefs.edit().putString("UmanoPlaybackSpeed", playbackSpeed.toString()));
        }
    }

    public PlaybackSpeed getPlaybackSpeed() {
        if (this.playbackSpeed != null) {
            return this.playbackSpeed;
        }

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);

        try {
            // "NORMAL" is the default when nothing is stored, and an unrecognized stored name also
            // ends as NORMAL.
            this.playbackSpeed = PlaybackSpeed.valueOf(PlaybackSpeed.class, prefs.getString("UmanoPlaybackSpeed", "NORMAL"));
        } catch (IllegalArgumentException e) {
            this.playbackSpeed = PlaybackSpeed.NORMAL;
        }

        return this.playbackSpeed;
    }

    public double getPlaybackRate() {
        return getSpeedMultiplier(getPlaybackSpeed());
    }

    /**
     * SLOW and FAST take their multipliers from the stored defaults; every other speed, or no
     * defaults at all, gives 1.0. For example, FAST before any defaults are stored returns 1.0.
     */
    public double getSpeedMultiplier(PlaybackSpeed speed) {
        double multiplier = 1f;

        AppConfig defaults = getDefaults();
        switch (speed) {
            case SLOW:
                if (defaults != null) {
                    multiplier = defaults.get05xTempo();
                }
                break;
            case FAST:
                if (defaults != null) {
                    multiplier = defaults.get2xTempo();
                }
                break;
            default:
                break;
        }

        return multiplier;
    }

    public String getCastRouteId() {
        if (this.castRouteId != null) {
            return this.castRouteId;
        }

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        // A null result is not really cached, so preferences are read again on the next call.
        this.castRouteId = prefs.getString("UmanoCastRouteId", null);
        return this.castRouteId;
    }

    public void setCastRouteId(String castRouteId) {

        // update memory
        this.castRouteId = castRouteId;

        // save in shared prefs
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UmanoCastRouteId", castRouteId);
        // commit writes synchronously, unlike the EditorCompat path used elsewhere. A null id
        // passed to putString removes the key.
        editor.commit();
    }

    public String getQueuePlaylistId() {
        if (this.queuePlaylistId != null) {
            return this.queuePlaylistId;
        }

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        // Falls back to the name of PlaylistType.QUEUE when nothing is stored.
        this.queuePlaylistId = prefs.getString("UmanoQueuePlaylistId", PlaylistType.QUEUE.toString());
        return this.queuePlaylistId;
    }

    public void setQueuePlaylistId(String queuePlaylistId) {

        // update memory
        this.queuePlaylistId = queuePlaylistId;

        // save in shared prefs
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UmanoQueuePlaylistId", queuePlaylistId);
        // Written synchronously with commit, like the cast route id.
        editor.commit();
    }

    public String getCastSessionId() {
        if (this.castSessionId != null) {
            return this.castSessionId;
        }

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        // Like the route id, a missing session id is reread on each call.
        this.castSessionId = prefs.getString("UmanoCastSessionId", null);
        return this.castSessionId;
    }

    public void setCastSessionId(String castSessionId) {

        // update memory
        this.castSessionId = castSessionId;

        // save in shared prefs
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("UmanoCastSessionId", castSessionId);
        editor.commit();
    }

    public int getGenerateLength() {
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        // Not cached; 60 is returned until a value has been saved.
        return prefs.getInt("UmanoGenerateLength", 60);
    }

    public void setGenerateLength(int generateLength) {
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putInt("UmanoGenerateLength", generateLength));
    }

    public long getLastDbCleanupTime() {
        // Kept in its own preferences file, so clearDefaults, which wipes only UmanoPreferences,
        // leaves it intact. -1 means it was never set.
        SharedPreferences prefs = getSharedPreferences("UmanoLastDBCleanupTime", MODE_PRIVATE);
        return prefs.getLong("UmanoLastDBCleanupTime", -1);
    }

    public void setLastDbCleanupTime(long time) {
        SharedPreferences prefs = getSharedPreferences("UmanoLastDBCleanupTime", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putLong("UmanoLastDBCleanupTime", time));
    }

    public long getLastSleepTime() {
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        // -1 until the first sleep timer; after cancelSleepAlarm it holds the time of the cancel.
        return prefs.getLong("UmanoLastSleepTime", -1);
    }

    @SuppressLint("NewApi")
    public void setSleepAlarm(long time) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, plain set may delay the alarm, so setExact is used to keep the time.
        // RTC_WAKEUP wakes the device at that wall-clock time, and setting it again for the same
        // PendingIntent replaces the earlier alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, sleepPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, sleepPendingIntent);
        }
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putLong("UmanoLastSleepTime", time));
    }

    public void cancelSleepAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is cancelled before the alarm. The closing setSleepAlarm call records
        // the current time as the last sleep time; its alarm, on the cancelled intent, never
        // fires. A cancelled intent never fires again, so the next timer gets a new one.
        sleepPendingIntent.cancel();
        alarmManager.cancel(sleepPendingIntent);
        setSleepAlarm(System.currentTimeMillis());
        sleepPendingIntent = createMusicIntent(2000);
    }

    public long getLastAlarmTime() {
        return UmanoApplication.readLastAlarmTime(this);
    }

    /**
     * Static for callers that only have a Context. It returns 0 for a null context, when no alarm
     * was ever set, and after cancelAlarm.
     */
    public static long readLastAlarmTime(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
            return prefs.getLong("UmanoLastAlarmTime", 0);
        } else {
            return 0;
        }
    }

    public void setAlarm(long time) {
        scheduleAlarm(this, time);
    }

    @SuppressLint("NewApi")
    public static void scheduleAlarm(Context context, long time) {
        // A null context does nothing. Otherwise this uses the static alarmPendingIntent, which
        // exists only after onCreate.
        if (context != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Any earlier alarm on this intent is cleared before the new time is set.
            alarmManager.cancel(alarmPendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent);
            }
            SharedPreferences prefs = context.getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
            EditorCompat.applyPreferences(prefs.edit().putLong("UmanoLastAlarmTime", time));
        }
    }

    public void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmPendingIntent.cancel();
        alarmManager.cancel(alarmPendingIntent);
        // Records 0 as the last alarm time, the same value readLastAlarmTime gives when no alarm
        // was ever set.
        setAlarm(0);
        // A cancelled intent never fires again, so the next alarm gets a new one.
        alarmPendingIntent = createMusicIntent(2001);
    }

    public String getJingle() {
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        String jingle = prefs.getString("UmanoJingle", null);
        // Only a name still present in jingles is returned. A missing value, or the empty string
        // setJingle stores for unknown names, gives "Default".
        if (jingle != null) {
            for (int i = 0; i < UmanoApplication.jingles.size(); i++) {
                if (UmanoApplication.jingles.get(i).first.equals(jingle)) {
                    return jingle;
                }
            }
            return "Default";
        } else {
            return "Default";
        }
    }

    public int getJingleResId() {
        String jingle = getJingle();
        for (int i = 0; i < UmanoApplication.jingles.size(); i++) {
            if (UmanoApplication.jingles.get(i).first.equals(jingle)) {
                return UmanoApplication.jingles.get(i).second;
            }
        }
        // Reached only if getJingle returns a name not in the list; it falls back to the first
        // entry's resource.
        return UmanoApplication.jingles.get(0).second;
    }

    public void setJingle(String value) {
        // Unknown names are stored as an empty string, which getJingle maps to "Default". For
        // example, "Bells" is kept, while "Chimes" is stored as "".
        String matched = "";
        for (int i = 0; i < UmanoApplication.jingles.size(); i++) {
            if (UmanoApplication.jingles.get(i).first.equals(value)) {
                matched = value;
            }
        }

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putString("UmanoJingle", matched));
    }

    public int getNumClipsDownload() {
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        // -1 when never set.
        return prefs.getInt("UmanoNumClipsDownload", -1);
    }

    public void setNumClipsDownload(int numClipsDownload) {
        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putInt("UmanoNumClipsDownload", numClipsDownload));
    }

    public long getNotificationsFetchTime() {

        // The boxed Long is null until first read, which tells "not loaded" apart from a stored 0,
        // the default.
        if (this.notificationsFetchTime == null) {
            SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
            this.notificationsFetchTime = prefs.getLong("UmanoNotificationsNetFetchTime", 0L);
        }

        return this.notificationsFetchTime;
    }

    public void setNotificationsFetchTime(long time) {
        this.notificationsFetchTime = time;

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putLong("UmanoNotificationsNetFetchTime", time));
    }

    public int getCurrentQueuePosition() {

        // Null until the first read; -1 when no position was ever saved.
        if (this.currentQueuePosition == null) {
            SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
            this.currentQueuePosition = prefs.getInt("UmanoCurrentQueuePosition", -1);
        }

        return this.currentQueuePosition;
    }

    public void setCurrentQueuePosition(int position) {
        this.currentQueuePosition = position;

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putInt("UmanoCurrentQueuePosition", position));
    }

    public FeedSortType getFeedSortType() {
        if (feedSortType == null) {
            SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
            // The empty default makes valueOf throw, so a first run, like an unknown stored name,
            // ends as RECOMMENDED.
            String feedSortString = prefs.getString("UmanoFeedSortType", "");
            try {
                feedSortType = FeedSortType.valueOf(feedSortString);
            } catch (IllegalArgumentException e) {
                feedSortType = FeedSortType.RECOMMENDED;
            }
        }
        return feedSortType;
    }

    public void setFeedSortType(FeedSortType feedSortType) {
        // Stored by name, which getFeedSortType reads back with valueOf.
        this.feedSortType = feedSortType;

        SharedPreferences prefs = getSharedPreferences("UmanoPreferences", MODE_PRIVATE);
        EditorCompat.applyPreferences(prefs.edit().putString("UmanoFeedSortType", feedSortType.toString()));
    }
}
