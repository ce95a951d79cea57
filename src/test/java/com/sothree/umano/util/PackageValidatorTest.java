/*
 * Checks which callers PackageValidator lets browse media. Allowed are this app under its own uid,
 * the system package under the system uid, and a package from the app's
 * allowed_media_browser_callers list, but only when it is installed with that list's certificate.
 * install adds a package with one signature to Robolectric's package manager. firstReleaseCaller
 * reads the first entry marked release, so the test follows the list rather than fixed values.
 */
package com.sothree.umano.util;

import com.sothree.umano.Host;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.os.Process;
import android.util.Base64;

import com.sothree.umano.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(Host.Runner.class)
public class PackageValidatorTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the host: a package installed on the device, signed with one certificate. */
    private void install(String packageName, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The first release entry of the app's list: {package, certificate}. */
    private String[] firstReleaseCaller() throws Exception {
        XmlResourceParser parser = app.getResources().getXml(R.xml.allowed_media_browser_callers);
        // Walks the parser's events; nextText reads the element's text, the Base64 certificate,
        // and trim drops the whitespace around it.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "true".equals(parser.getAttributeValue(null, "release"))) {
                return new String[] {parser.getAttributeValue(null, "package"), parser.nextText().trim()};
            }
        }
        // A list with no release entry fails here with a message, rather than with a null further
        // on.
        throw new AssertionError("no release entry in allowed_media_browser_callers");
    }

    @Test
    public void thisAppAndTheSystemMayBrowse() {
        assertTrue(PackageValidator.isCallerAllowed(app, app.getPackageName(), Process.myUid()));
        assertTrue(PackageValidator.isCallerAllowed(app, "android", Process.SYSTEM_UID));
    }

    @Test
    public void listedCallerMayBrowseOnlyWithItsCertificate() throws Exception {
        String[] caller = firstReleaseCaller();
        byte[] certificate = Base64.decode(caller[1], Base64.DEFAULT);
        install(caller[0], certificate);
        // A second package with the same certificate but a name not on the list must still be
        // refused.
        install("com.example.copycat", certificate);

        // other apps' uids: the host gives this app one from 10000 to 19999
        assertTrue(PackageValidator.isCallerAllowed(app, caller[0], 20123));
        assertFalse(PackageValidator.isCallerAllowed(app, "com.example.copycat", 20124));
        assertFalse(PackageValidator.isCallerAllowed(app, "com.example.unknown", 20125));

        // Installing again under the same name replaces the package with another certificate, and
        // the listed name alone no longer passes.
        install(caller[0], new byte[] {1, 2, 3});
        assertFalse(PackageValidator.isCallerAllowed(app, caller[0], 20123));
    }
}
