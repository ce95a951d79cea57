/*
 * Decides which single nudge dialog, if any, to show to the current user, and records in the
 * private "apprater" preferences when one was last shown and which ones were turned down.
 * recordPromptTime runs shouldPrompt, which walks a fixed chain of checks and stops at the first
 * dialog it shows. Each show* helper reads its own dontshowagain flag, and either sets that flag
 * when the dialog shows or leaves it to the button listeners it attaches. Most prompts are spaced
 * by a 48-hour gap and gated by the user's listen count, but the forced-update and free-premium
 * dialogs are checked before the gap. Version checks pad dotted version strings so they compare as
 * plain strings.
 */
package com.sothree.umano.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.dialog.PremiumAlertDialog;
import com.sothree.umano.dialog.PremiumInviteDialog;
import com.sothree.umano.dialog.SignupDialog;
import com.sothree.umano.data.User;

import java.util.Date;
import java.util.regex.Pattern;

public class AppRater {

    /**
     * Minimum gap between counted prompts: 172800000 ms = 48 × 60 × 60 × 1000, i.e. 48 hours.
     */
    private static final long PROMPT_FREQUENT_MILLIS = 172800000L;
    /**
     * Listen count at which the signup and rate prompts become eligible.
     */
    private static final int PROMPT_FREQUENT_IN_PLAYS = 5;
    /**
     * Listen count at which the submit, invite and social prompts become eligible; these are also
     * reached only once the rate prompt is off for good.
     */
    private static final int PROMPT_FACEBOOK_IN_PLAYS = 10;

    /**
     * Clears every key in the "apprater" file, so all dontshowagain flags and the timestamp are
     * gone; the timestamp is recreated on the next check, so gated prompts wait another 48 hours.
     */
    public static void resetPrompts(Context context) {
        EditorCompat.applyPreferences(context.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().clear());
    }

    /**
     * Runs the whole prompt chain, which may show a dialog. It stores the current time when the
     * chain reports a counted prompt; a first check with no stored time also stores it.
     */
    public static void recordPromptTime(FragmentActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Only a true result stores the time; the forced-update path returns false, so showing
        // that dialog does not restart the 48-hour gap.
        if (shouldPrompt(activity)) {
            EditorCompat.applyPreferences(prefs.edit()
                .putLong("LAST_PROMPT_TIMESTAMP", System.currentTimeMillis()));
        }
    }

    /**
     * Returns true only when it showed a dialog that should restart the 48-hour gap. The order of
     * checks sets priority, and each branch that shows a dialog returns at once, so at most one
     * dialog appears per call.
     */
    private static boolean shouldPrompt(FragmentActivity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        final UmanoApplication application = (UmanoApplication)activity.getApplication();
        final User user = application.getCurrentUser();

        // Later steps read this user's fields without checking for null, so this guard must stay
        // first.
        if(user == null) {
            return false;
        }

        // An installed version older than the server's minimum shows the update dialog and ends
        // the chain with false, before any flag or gap is checked, so it appears on every call
        // until the app is updated.
        if (showUpdateDialog(activity)) {
            return false;
        }

        // Called here for its effect on the stored last version; see refreshUser for when it
        // saves.
        if (refreshUser(activity, false)) {
            return true;
        }

        // Runs before the gap check, so a premium user with an end date sees this once even right
        // after another prompt; force is false, so its flag is honoured.
        if(showPremiumFreeDialog(activity, prefs, R.plurals.lbl_premium_free_dialog_text, false)) {
            return true;
        }

        // A missing timestamp is stored as now. It then counts as a recent prompt, and the checks
        // below start once the 48-hour gap has passed.
        if (!prefs.contains("LAST_PROMPT_TIMESTAMP")) {
            EditorCompat.applyPreferences(prefs.edit()
                .putLong("LAST_PROMPT_TIMESTAMP", System.currentTimeMillis()));
        }
        long lastPrompt = prefs.getLong("LAST_PROMPT_TIMESTAMP",
                                        System.currentTimeMillis());
        long frequentCutoff = System.currentTimeMillis() - PROMPT_FREQUENT_MILLIS;
        // Example: a prompt stored 30 hours ago is later than the cutoff of now minus 48 hours, so
        // the chain stops; at 49 hours it continues.
        boolean promptFrequently = lastPrompt > frequentCutoff;
        if (promptFrequently) {
            return false;
        }

        // The optional new-version notice has no dontshowagain flag and returns true, so while a
        // newer release exists it takes every 48-hour slot and the listen-count prompts below
        // wait.
        boolean didUpdate = showNewVersionDialog(activity);
        if (didUpdate) {
            return true;
        }
        
        int plays = user.getListens();
        // Example: 3 listens stops here; 7 listens can reach signup and rate; 12 listens can also
        // reach submit, invite and social.
        if(plays < PROMPT_FREQUENT_IN_PLAYS) {
            return false;
        }

        // This returns true after showing the signup dialog, so the rate prompt waits for a later
        // call.
        boolean didSignup = showSignupPrompt(activity, prefs);
        if(didSignup) {
            return true;
        }

        // showRatePrompt returns true whenever its flag is unset, including after a "later" tap,
        // so the prompts past this point are reached only once the user chose to rate or chose
        // never.
        boolean didRate = showRatePrompt(activity, prefs, plays);
        if (didRate) {
            return true;
        }

        if(plays < PROMPT_FACEBOOK_IN_PLAYS) {
            return false;
        }

        // Submit applies only to users with an email; invite is skipped for premium users with an
        // end date; the social prompt comes last.
        boolean didSubmit = showSubmitPrompt(activity, prefs);
        if(didSubmit) {
            return true;
        }

        boolean didInvite = showInvitePrompt(activity, prefs);
        if(didInvite) {
            return true;
        }

        boolean didFacebook = showFacebookPrompt(activity, prefs);
        if(didFacebook) {
            return true;
        }

        return false;
    }

    /**
     * Shows the signup dialog once to a user without an email; the flag is written as soon as the
     * dialog shows, whatever the user then picks.
     */
    private static boolean showSignupPrompt(FragmentActivity activity, SharedPreferences prefs) {
        final User user = ((UmanoApplication)activity.getApplication()).getCurrentUser();

        if (prefs.getBoolean("signup_dontshowagain", false) || (user != null && user.hasEmail())) {
            return false;
        }

        SignupDialog dialog = new SignupDialog(activity, R.string.lbl_login_dialog_more, "startup");
        dialog.show();

        EditorCompat.applyPreferences(prefs.edit().putBoolean("signup_dontshowagain", true));

        return true;
    }

    /**
     * Offers the submit prompt only to users with an email. Its flag is written by
     * SubmitDismissListener or SubmitActionListener when a button is pressed, not when the prompt
     * shows.
     */
    private static boolean showSubmitPrompt(FragmentActivity activity, SharedPreferences prefs) {
        final User user = ((UmanoApplication)activity.getApplication()).getCurrentUser();

        if (!prefs.getBoolean("submit_dontshowagain", false) && user != null && user.hasEmail()) {
            final Resources res = activity.getResources();

            // Show prompt dialog
            final AlertDialog builder = new AlertDialog(activity,
                    res.getString(R.string.prompt_submit_title),
                    res.getString(R.string.prompt_submit_text),
                    null,
                    res.getString(R.string.lbl_learn_more));

            builder.setCancelListener(new SubmitDismissListener(prefs, activity, builder));
            builder.setOkListener(new SubmitActionListener(activity, prefs, builder));

            MixpanelTracker.getInstance(activity).track("card.request.render");

            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Entry point for callers outside the chain; it opens the same "apprater" file, and a true
     * force shows the dialog even when its flag is already set.
     */
    public static boolean showPremiumFreeDialog(FragmentActivity activity, int stringId, boolean force) {
        SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        return showPremiumFreeDialog(activity, prefs, stringId, force);
    }

    private static boolean showPremiumFreeDialog(FragmentActivity activity, SharedPreferences prefs, int stringId, boolean force) {
        if (!force && prefs.getBoolean("premium_free_dontshowagain", false)) {
            return false;
        }

        final UmanoApplication application = (UmanoApplication)activity.getApplication();
        final User user = application.getCurrentUser();

        if (user.isPremium() && user.getPremiumUntil() != null) {
            // Days left until premium ends, from the millisecond difference divided by 86400000
            // (one day). Example: 36 hours left gives 1.5, which rounds to 2; 6 hours gives 0.25,
            // which rounds to 0 and is raised to 1 below, as is any negative value once premium
            // has lapsed.
            float diff =  (user.getPremiumUntil().getTime() - new Date().getTime()) * 1.0f/ 86400000F;
            int diffDays = Math.round(diff);
            if (diffDays < 1) {
                diffDays = 1;
            }

            // getQuantityString picks the plural form for diffDays and also passes it as the
            // format argument, so the text shows the count.
            PremiumAlertDialog dialog = new PremiumAlertDialog(activity,
                    activity.getResources().getString(R.string.lbl_premium_title),
                    activity.getResources().getQuantityString(stringId, diffDays, diffDays));
            dialog.show();

            MixpanelTracker.getInstance(activity).track("onboarding.free_premium.dismiss");

            // Set even when forced, so a forced call also stops the later automatic showing.
            EditorCompat.applyPreferences(prefs.edit().putBoolean("premium_free_dontshowagain", true));
            return true;
        }

        return false;
    }

    /**
     * Shows the premium invite once to users who are not premium with an end date; like signup,
     * its flag is set on show rather than by a button.
     */
    private static boolean showInvitePrompt(FragmentActivity activity, SharedPreferences prefs) {
        if (prefs.getBoolean("invite_dontshowagain", false)) {
            return false;
        }

        final UmanoApplication application = (UmanoApplication)activity.getApplication();
        final User user = application.getCurrentUser();

        if (user.isPremium() && user.getPremiumUntil() != null) {
            return false;
        }

        PremiumInviteDialog dialog = new PremiumInviteDialog(activity, "startup");
        dialog.show();

        EditorCompat.applyPreferences(prefs.edit().putBoolean("invite_dontshowagain", true));
        return true;
    }

    private static boolean showRatePrompt(FragmentActivity activity, SharedPreferences prefs, int plays) {
        if (prefs.getBoolean("dontshowagain", false)) {
            return false;
        }

        final Resources res = activity.getResources();

        // Show prompt dialog
        final AlertDialog builder = new AlertDialog(activity,
                res.getString(R.string.prompt_rate_title),
                res.getString(R.string.prompt_rate_text),
                res.getString(R.string.prompt_rate_later),
                res.getString(R.string.prompt_rate_action),
                res.getString(R.string.prompt_rate_never));

        // Cancel goes to RateNoListener, which sets the flag; the middle button goes to
        // RateLaterListener, which leaves it unset; OK goes to RateYesListener, which opens the
        // store and sets it.
        builder.setCancelListener(new RateNoListener(prefs, activity, builder));
        builder.setMidListener(new RateLaterListener(builder, activity));
        builder.setOkListener(new RateYesListener(activity, prefs, builder));

        MixpanelTracker.getInstance(activity).track("alert.rate.render");

        builder.show();
        return true;
    }

    private static boolean showFacebookPrompt(FragmentActivity activity, SharedPreferences prefs) {
        if (prefs.getBoolean("facebook_dontshowagain", false)) {
            return false;
        }

        final Resources res = activity.getResources();

        // Show prompt dialog
        final AlertDialog builder = new AlertDialog(activity,
                res.getString(R.string.prompt_social_title),
                res.getString(R.string.prompt_social_text),
                res.getString(R.string.prompt_google_plus_action),
                res.getString(R.string.prompt_facebook_action));

        // Shown only while facebook_dontshowagain is unset; the cancel and middle listeners both
        // set that flag when tapped.
        builder.setCancelListener(new FacebookDismissListener(prefs, activity, builder));
        builder.setMidListener(new FacebookGplusListener(activity, prefs, builder));
        builder.setOkListener(new FacebookLikeClickListener(activity, prefs, builder));

        MixpanelTracker.getInstance(activity).track("alert.facebook_like.render");

        builder.show();
        return true;
    }

    /**
     * Saves the current app version as the last-seen one in two cases: the user is missing or has
     * no email, or the user has an email and a profile id and either force is set or the stored
     * version differs from the current one. It shows no dialog.
     */
    public static boolean refreshUser(FragmentActivity activity, boolean force) {
        final UmanoApplication application = (UmanoApplication)activity.getApplication();
        final User user = application.getCurrentUser();

        // && binds tighter than ||, so this reads as (not forced and version unchanged) or no user
        // or no email or no profile id. Example: a user with an email but a null profile id falls
        // in here and nothing is saved, even when forced.
        if (!force && application.getLastVersion().equals(UmanoApplication.getAppVersion())
                || user == null || !user.hasEmail() || user.getProfileId() == null) {
            if (user == null || !user.hasEmail()) {
                application.saveLastVersion();
            }
        } else {
            application.saveLastVersion();
        }
        return false;
    }

    /**
     * Compares the installed versionName with the server's minimum version; when it is older,
     * shows an update dialog with only an OK listener, ConfirmClickListener, set here.
     */
    private static boolean showUpdateDialog(FragmentActivity activity) {
        final UmanoApplication umanoApplication = (UmanoApplication)activity.getApplication();
        final String version = umanoApplication.getDefaults().getMinVersion();
        
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            if (compareVersions(pi.versionName, version) < 0) {
                // New version available
                final AlertDialog updateDialog = new AlertDialog(activity,
                        activity.getString(R.string.dialog_update_header),
                        activity.getString(R.string.dialog_update_text),
                        null,
                        activity.getResources().getString(android.R.string.ok));

                updateDialog.setOkListener(new ConfirmClickListener(activity, updateDialog));
                updateDialog.show();

                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the error is printed and no dialog is shown, so the
            // method returns false.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same comparison against the server's latest version; OK sends the user to the store through
     * NewVersionUpdateListener and cancel only closes the dialog through DismissListener.
     */
    private static boolean showNewVersionDialog(FragmentActivity activity) {
        final UmanoApplication umanoApplication = (UmanoApplication)activity.getApplication();
        final String version = umanoApplication.getDefaults().getLatestVersion();
        
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
            if (compareVersions(pi.versionName, version) < 0) {
                // New version available
                final AlertDialog updateDialog = new AlertDialog(activity,
                        activity.getString(R.string.dialog_new_version_header),
                        activity.getString(R.string.dialog_new_version_text),
                        null,
                        activity.getResources().getString(android.R.string.ok));

                updateDialog.setOkListener(new NewVersionUpdateListener(activity, updateDialog));
                updateDialog.setCancelListener(new DismissListener(updateDialog));
                updateDialog.show();

                return true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Negative when the installed version sorts below the other after padding, 0 when both pad to
     * the same string.
     */
    private static int compareVersions(String installedVersion, String oldestVersion) {
        return padVersion(installedVersion).compareTo(padVersion(oldestVersion));
    }

    public static String padVersion(String version) {
        return padSegments(version, ".", 4);
    }

    // Right-aligns every segment to a fixed width so that versions compare correctly as strings.
    public static String padSegments(String string, String regex, int length) {
        // Pattern.LITERAL makes "." match a dot rather than any character. Example: "1.10.2"
        // becomes "   1  10   2" and "1.9.0" becomes "   1   9   0"; at the seventh character '1'
        // sorts above a space, so 1.10.2 is the newer, while the unpadded strings would rank
        // "1.9.0" higher.
        String[] segments = Pattern.compile(regex, Pattern.LITERAL).split(string);
        StringBuilder builder = new StringBuilder();
        for (String segment : segments) {
            // %4s only sets a minimum width, so a segment longer than 4 characters is kept whole.
            builder.append(String.format("%" + length + "s", segment));
        }
        return builder.toString();
    }

    /**
     * Opens the store page for the market id from the server defaults, trying the market: scheme
     * first; if no app handles it, Kindle devices get the amzn: store scheme and other devices the
     * Play Store web page.
     */
    public static void openPlayStore(FragmentActivity activity) {
        final UmanoApplication application = (UmanoApplication)activity.getApplication();
        final String packageName = application.getDefaults().getMarketId();
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)), 0);
        } catch (android.content.ActivityNotFoundException anfe) {
            if(AppEnvironment.isKindleDevice()) {
                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageName)), 0);
            } else {
                activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)), 0);
            }
        }
    }
}
