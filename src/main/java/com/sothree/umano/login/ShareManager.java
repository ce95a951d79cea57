/*
 * Starts sharing a clip to Facebook, Google+, Twitter or a generic chooser, and later turns the
 * returned activity result into analytics, a queued share record and a callback message. share()
 * first stores the clip id, the type and the callback in the singleton through setup(). The
 * launched activity returns with request code 151, 153, 154 or 155, and the caller forwards that
 * result to onActivityResult, which reads the stored state. The Facebook feed dialog path does not
 * use activity results; it reports through FacebookShareListener, which calls recordShare
 * directly. Only the latest share's state is kept, so a newer share replaces what an earlier
 * pending result would use.
 */
package com.sothree.umano.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;

import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.plus.PlusShare;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Channel;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.SocialNetwork;
import com.sothree.umano.util.MixpanelTracker;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A singleton to manage a centralized way to handles sharing interaction.
 *
 */
public class ShareManager {
    /**
     * Created by getInstance on first use and reused afterwards.
     */
    private static ShareManager instance;

    /**
     * Id of the clip from the latest share() call; recordShare logs the share under this id.
     */
    private String key;
    private ShareType shareType;
    /**
     * Callback from the latest share() call, used when the result comes back through
     * onActivityResult.
     */
    private ShareCallback callback;

    /**
     * Returns the global object.
     */
    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    @SuppressLint({"NewApi", "ServiceCast"})
    public static void share(final Activity activity, final Object obj, SocialNetwork socialNetwork, final ShareCallback callback) {

        Clip newsArticle = null;
        if (obj instanceof Clip) {
            newsArticle = (Clip) obj;
        }

        Set set = null;
        if (obj instanceof Set) {
            set = (Set) obj;
        }

        // Nothing happens when activity is null or obj is not a Clip.
        if (newsArticle != null && activity != null) {
            // Stored before any network or connectivity check, so even a share that fails while
            // offline replaces the previous share's key and callback.
            ShareManager.getInstance().setup(newsArticle.getId(), ShareType.CLIP, callback);

            UmanoApplication app = (UmanoApplication) activity.getApplication();

            // Lower-cased name handed to FacebookShareListener, which passes it as the network
            // argument of onShared.
            String networkName = socialNetwork.toString().toLowerCase(Locale.getDefault());
            String shareUrl = newsArticle.getShareUrl();
            // Facebook and the generic chooser share this short URL; Google+ and Twitter use the
            // full share URL.
            String shareUrlAnalytics = newsArticle.getShortUrl();
            String shareTitle = newsArticle.getTitle();
            String shareCaption = newsArticle.getSourceChannelName();
            String shareDescription = newsArticle.getDescription();
            String imageUrl = newsArticle.getImageUrl(app, true);

            if (socialNetwork == SocialNetwork.FACEBOOK) {
                if (!app.isOnline()) {
                    if (callback != null) {
                        String errorMsg = activity.getResources().getString(R.string.error_no_connection);
                        callback.onError(errorMsg);
                    }
                } else {

                    // The native share dialog returns through onActivityResult with request code
                    // 154, where handleResult checks the result for a post id.
                    if (FacebookDialog.canPresentShareDialog(activity, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                        new FacebookDialog.ShareDialogBuilder(activity)
                                .setRequestCode(154)
                                .setApplicationName(activity.getString(R.string.app_name))
                                .setName(shareTitle)
                                .setCaption(shareCaption)
                                .setDescription(shareDescription)
                                .setLink(shareUrlAnalytics)
                                .build()
                                .present();

                    } else {
// Fallback. For example, publish the post using the Feed Dialog
                        Session session = Session.getActiveSession();
                        // The feed dialog needs an opened session; without one, the user is asked
                        // to log in instead.
                        if (session != null && session.isOpened()) {
                            Bundle params = new Bundle();
                            params.putString("name", shareTitle);
                            params.putString("caption", shareCaption);
                            params.putString("description", shareDescription);
                            params.putString("link", shareUrlAnalytics);

                            WebDialog feedDialog = (
                                    new WebDialog.FeedDialogBuilder(activity, session, params)).setOnCompleteListener(new FacebookShareListener(callback, activity, networkName, newsArticle)).build();
                            feedDialog.show();
                        } else {
                            if (callback != null) {
                                String errorMsg = activity.getResources().getString(R.string.facebook_please_login);
                                callback.onError(errorMsg);
                            }
                        }
                    }
                }
            } else if (socialNetwork == SocialNetwork.GOOGLEPLUS) {
                if (!app.isOnline()) {
                    if (callback != null) {
                        String errorMsg = activity.getResources().getString(R.string.error_no_connection);
                        callback.onError(errorMsg);
                    }
                } else {
                    Intent shareIntent = new PlusShare.Builder(activity)
                            .setContentDeepLinkId(shareUrl, shareTitle, shareDescription, Uri.parse(imageUrl))
                            .setType("text/plain")
                            .setText(shareTitle + " " + shareUrl + " #sharesample")
                            .getIntent();
                    try {
                        // The result arrives as request code 151. A device without the Google+ app
                        // surfaces as ActivityNotFoundException.
                        activity.startActivityForResult(shareIntent, 151);
                    } catch (ActivityNotFoundException ex) {
                        if (callback != null) {
                            String errorMsg = activity.getResources().getString(R.string.error_no_google_plus_app);
                            callback.onError(errorMsg);
                        }
                    }
                }
            } else if (socialNetwork == SocialNetwork.TWITTER) {
                if (!app.isOnline()) {
                    if (callback != null) {
                        String errorMsg = activity.getResources().getString(R.string.error_no_connection);
                        callback.onError(errorMsg);
                    }
                } else {
                    StringBuilder shareText = new StringBuilder();
                    // The text builds up as the quoted title, then an optional by-line, the tags,
                    // the share URL and the handle; truncateForTweet later relies on the quotes
                    // around the title.
                    shareText.append("Narration of \"" + shareTitle.trim() + "\"");

                    DataManager dm = DataManager.getInstance(app);

                    if (newsArticle != null) {
                        Channel channel = dm.getChannel(newsArticle.getSourceChannel().getId());
                        // The clip's author is preferred. The source channel's name from
                        // DataManager is used only when there is no author.
                        if (!TextUtils.isEmpty(newsArticle.getAuthor())) {
                            shareText.append(" by " + newsArticle.getAuthor());
                        } else if (channel != null && !TextUtils.isEmpty(channel.getName())) {
                            shareText.append(" by " + channel.getName());
                        }
                    }

                    if (!TextUtils.isEmpty(newsArticle.getTags())) {
                        shareText.append(" " + newsArticle.getTags() + " ");
                    }

                    shareText.append(" " + shareUrl);
                    shareText.append(" @sharesample");

                    // Shortens only the title so that the text fits in 140 characters; see
                    // truncateForTweet.
                    String finalText = truncateForTweet(shareText, shareTitle);
                    // This removes the interface to choose from too many apps
                    Intent shareIntent = ShareCompat.IntentBuilder.from(activity).
                            setType("text/plain")
                            .setSubject(shareTitle)
                            .setText(finalText)
                            .getIntent();

                    // Limits the intent to the first resolving activity whose package or class
                    // name contains twi, so the chooser offers only that app. The result comes
                    // back as request code 153.
                    String targetPackage = findTargetPackage(activity, shareIntent, "twi");
                    if (targetPackage != null) {
                        shareIntent.setPackage(targetPackage);
                        activity.startActivityForResult(Intent.createChooser(shareIntent, "Share article"), 153);
                    } else {
                        if (callback != null) {
                            String errorMsg = activity.getResources().getString(R.string.error_no_twitter_app);
                            callback.onError(errorMsg);
                        }
                    }
                }
            } else if (socialNetwork == SocialNetwork.OTHER) {
                // No connectivity check here. The chooser's result comes back as request code 155.
                Intent shareIntent = ShareCompat.IntentBuilder.from(activity).
                        setType("text/plain")
                        .setSubject(shareTitle)
                        .setText(shareUrlAnalytics)
                        .getIntent();

                activity.startActivityForResult(Intent.createChooser(shareIntent, "Share article"), 155);
            }
        }
    }

    /**
     * Shrinks only the title to bring text longer than 140 characters down to exactly 140. The
     * prefix up to and including the opening quote, and the suffix from the closing quote onward,
     * are kept whole. Example: 150 characters with a 50-character title gives extraChars 10 and
     * titleFinalAvailable 40, so the title becomes its first 37 characters plus three dots, 140
     * characters in all.
     */
    private static String truncateForTweet(StringBuilder shareText, String shareTitle) {
        int titleIndex;
        String finalText;
        if (shareText != null && shareText.length() > 140) {
            // Index of the character just before the title, the opening quote. If the untrimmed
            // title is not found, indexOf gives -1, this becomes -2, and the text is returned
            // unchanged.
            titleIndex = shareText.indexOf(shareTitle) - 1;
            // First index after the title, where the closing quote sits.
            int urlIndex = shareTitle.length() + titleIndex + 1;

            if (titleIndex < 0 ||
                    urlIndex < 0 ||
                    titleIndex >= shareText.length() ||
                    urlIndex >= shareText.length()) {
                finalText = shareText.toString();
            } else {
                String hashtag = shareText.substring(0, titleIndex + 1);
                String at = shareText.substring(urlIndex, shareText.length());
                String titleFinal = shareTitle;

                int extraChars = shareText.length() - 140;
                // If the overflow leaves fewer than three title characters, the title is kept
                // whole and the result stays over 140.
                int titleFinalAvailable = shareTitle.length() - extraChars;

                // Room is needed for the "..." suffix
                if (titleFinalAvailable >= 3 && titleFinalAvailable < shareTitle.length()) {
                    titleFinal = shareTitle.substring(0, titleFinalAvailable - 3) + "...";
                }

                finalText = hashtag + titleFinal + at;
            }
        } else {
            finalText = shareText.toString();
        }
        return finalText;
    }

    /**
     * Accepts 151 through 155, so a caller can tell share results from other activity results
     * before forwarding them to onActivityResult.
     */
    public static boolean isShareRequestCode(int requestCode) {
        switch (requestCode) {
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
                return true;
        }
        return false;
    }

    /**
     * Returns the package of the first match, in the order the package manager lists the
     * activities. Returns null when nothing matches, which share() reports as no Twitter app.
     */
    private static String findTargetPackage(Activity activity, Intent intent, String key) {
        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);

        if (!activityList.isEmpty()) {
            for (ResolveInfo item : activityList) {
                if (item.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains(key) || item.activityInfo.name.toLowerCase(Locale.getDefault()).contains(key)) {
                    return item.activityInfo.packageName;
                }
            }
        }

        return null;
    }

    /**
     * Uses the callback stored by the latest share(), so it only reports to the right listener
     * after a share() call on the same instance.
     */
    public void onActivityResult(UmanoApplication application, int requestCode, int responseCode, Bundle data) {
        handleResult(application, requestCode, responseCode, data, getCallback());
    }

    private void setup(String key, ShareType shareType, ShareCallback callback) {
        this.key = key;
        this.shareType = shareType;
        this.callback = callback;
    }

    private String getKey() {
        return key;
    }

    /**
     * The listener to notify once a share activity completes.
     */
    private ShareCallback getCallback() {
        return callback;
    }

    private ShareType getShareType() {
        return shareType;
    }

    /**
     * Handles a share result
     */
    private void handleResult(UmanoApplication application, int requestCode, int resultCode, Bundle data, ShareCallback callback) {
        // Only RESULT_OK leads to tracking, recording and a success message.
        if (resultCode == Activity.RESULT_OK) {
            ShareType type = getShareType();
            String shareKey = getKey();

            SocialNetwork socialNetwork = null;
            switch (requestCode) {
                case 151:
                    socialNetwork = SocialNetwork.GOOGLEPLUS;

                    MixpanelTracker.getInstance(application)
                            .track("clip.share.gplus");
                    break;
                case 153:
                    socialNetwork = SocialNetwork.TWITTER;

                    MixpanelTracker.getInstance(application)
                            .track("clip.share.twitter");
                    break;
                // For the native Facebook dialog, OK alone does not prove a post was made. A
                // missing bundle or post id returns early, with nothing recorded or reported.
                case 154:
                    if (data == null) {
                        // Activity was cancelled, do nothing
                        return;
                    }

                    if (FacebookDialog.getNativeDialogPostId(data) == null) {
                        // Dialog was cancelled, do nothing
                        return;
                    } else {
                        socialNetwork = SocialNetwork.FACEBOOK;

                        MixpanelTracker.getInstance(application)
                                .track("clip.share.facebook");
                    }
                    break;
                case 155:
                    socialNetwork = SocialNetwork.OTHER;

                    MixpanelTracker.getInstance(application)
                            .track("clip.share.other");
                    break;
            }

            // Every network that reaches this point is recorded, the generic chooser included.
            recordShare(application, socialNetwork.toString().toLowerCase(Locale.ROOT));

            // A share through the generic chooser is recorded but not announced to the callback.
            if (callback != null && !SocialNetwork.OTHER.equals(socialNetwork)) {
                String message;

                if (ShareType.CLIP.equals(getShareType())) {
                    message = application.getString(R.string.toast_article_shared);
                } else {
                    message = application.getString(R.string.toast_set_shared);
                }

                callback.onShared(socialNetwork.toString().toLowerCase(Locale.getDefault()), message);
            }
        } else {
            // Errors are reported only for result codes other than OK and CANCELED, and never for
            // the generic chooser (155).
            if (callback != null && 155 != requestCode && resultCode != Activity.RESULT_CANCELED) {
                String errorMsg = application.getResources().getString(R.string.error_server_error);
                callback.onError(errorMsg);
            }
        }
    }

    /**
     * Queues the share of the current clip and flushes the queue.
     */
    void recordShare(UmanoApplication application, String social) {
        // A null network name records nothing, and only CLIP shares are logged. The id and type
        // come from the last setup(), which FacebookShareListener depends on as well.
        if (social != null) {
            String id = getKey();
            ShareType type = getShareType();

            if (ShareType.CLIP.equals(type)) {
                DataManager dm = DataManager.getInstance(application);
                ClipActionQueue clipActionQueue = dm.getSyncManager();
                clipActionQueue.logShare(id, social);
                clipActionQueue.flush();
            }
        }
    }
}
