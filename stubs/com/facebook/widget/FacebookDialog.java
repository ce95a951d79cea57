// Stand-in for the Facebook Android SDK 3.x (sign-in service, not rebuilt): the native share
// dialog, which the Facebook app hosts. It can be presented only where that app takes a share;
// the app then answers the activity with the request code, the post id under "post_id".
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * present sends a plain-text ACTION_SEND intent to the Facebook app. canPresentShareDialog ignores
 * the features it is given and only checks that this intent resolves, unlike the SDK, which checks
 * that the app supports each feature.
 */
public class FacebookDialog {

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private final Activity activity;
    private final Intent intent;
    private final int requestCode;

    private FacebookDialog(Activity activity, Intent intent, int requestCode) {
        this.activity = activity;
        this.intent = intent;
        this.requestCode = requestCode;
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return context.getPackageManager().resolveActivity(shareIntent(), 0) != null;
    }

    public static String getNativeDialogPostId(Bundle result) {
        return result.getString("post_id");
    }

    public void present() {
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent shareIntent() {
        return new Intent(Intent.ACTION_SEND).setPackage(FACEBOOK_PACKAGE).setType("text/plain");
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Intent intent = shareIntent();
        private int requestCode;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        public ShareDialogBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public ShareDialogBuilder setApplicationName(String applicationName) {
            intent.putExtra("application_name", applicationName);
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            intent.putExtra("caption", caption);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            intent.putExtra("description", description);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            intent.putExtra(Intent.EXTRA_TEXT, link);
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, intent, requestCode);
        }
    }
}
