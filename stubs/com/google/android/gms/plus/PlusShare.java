// Stand-in for Google Play services Google+ (sign-in service, not rebuilt): PlusShare. The share
// intent goes to the Google+ app (which the host may not have); a deep link arrives as an extra.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    private static final String EXTRA_DEEP_LINK_ID = "com.google.android.gms.plus.DEEP_LINK_ID";

    /** The deep link id that a Google+ post handed to the app, or null. */
    public static String getDeepLinkId(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_DEEP_LINK_ID);
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

        public Builder(Activity activity) {
        }

        public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
            intent.putExtra(EXTRA_DEEP_LINK_ID, deepLinkId);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra("description", description);
            intent.putExtra("thumbnail", thumbnailUri);
            return this;
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
