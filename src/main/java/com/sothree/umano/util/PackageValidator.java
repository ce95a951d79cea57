/*
 * Lets a media browser caller in when its uid is the system's or this process's own, and otherwise
 * only when its package name and single signing certificate together match an entry read from the
 * XML list. isCallerAllowed encodes the certificate so that it compares as a string with the
 * list's text. getAllowedCallers reads the list once, under a lock, and keeps the result in a
 * static field for every later call.
 */
package com.sothree.umano.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Process;
import android.util.Base64;
import android.util.Log;

import com.sothree.umano.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Decides which apps may browse the media of UmanoMediaBrowserService: this app, the system, and
 * each package listed in R.xml.allowed_media_browser_callers with the certificate it is signed
 * with. A certificate marked release="false" (a debug key) only counts in a debuggable build.
 */
public class PackageValidator {

    private static final String TAG = "PackageValidator";

    /** Entries of the list as "package:certificate". */
    private static Set<String> allowedCallers;

    /**
     * The uid check comes first, so the system and this app pass without any package lookup. Any
     * other caller needs an installed package, one signature, and a matching "package:certificate"
     * entry.
     */
    public static boolean isCallerAllowed(Context context, String packageName, int uid) {
        if (uid == Process.SYSTEM_UID || uid == Process.myUid()) {
            return true;
        }
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package not found: " + packageName);
            return false;
        }
        // A package with several signers is refused even if one of them is listed, because only a
        // single certificate is compared.
        if (info.signatures == null || info.signatures.length != 1) {
            Log.w(TAG, "Caller must have exactly one signature: " + packageName);
            return false;
        }
        // NO_WRAP keeps the Base64 text on one line, so it can equal a list entry whose whitespace
        // was stripped when it was read.
        String certificate = Base64.encodeToString(info.signatures[0].toByteArray(), Base64.NO_WRAP);
        return getAllowedCallers(context).contains(packageName + ":" + certificate);
    }

    /**
     * Synchronized so that two first calls cannot both parse the list. Whether the build is
     * debuggable is read only at that first parse.
     */
    private static synchronized Set<String> getAllowedCallers(Context context) {
        if (allowedCallers == null) {
            boolean debuggable =
                    (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            Set<String> callers = new HashSet<>();
            XmlResourceParser parser = context.getResources().getXml(R.xml.allowed_media_browser_callers);
            try {
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "signing_certificate".equals(parser.getName())) {
                        String packageName = parser.getAttributeValue(null, "package");
                        // Only the exact value "true" marks a release key. A missing or different
                        // value counts as a debug key.
                        boolean release = "true".equals(parser.getAttributeValue(null, "release"));
                        // nextText returns the element's text. Removing all whitespace lets a
                        // certificate be wrapped over several lines in the XML: "AB CD\nEF"
                        // becomes "ABCDEF".
                        String certificate = parser.nextText().replaceAll("\\s", "");
                        if (release || debuggable) {
                            callers.add(packageName + ":" + certificate);
                        }
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                // On a read error the entries found before it are kept. The set is still stored
                // below, so the list is not read again.
                Log.e(TAG, "Could not read the allowed callers.", e);
            } finally {
                parser.close();
            }
            allowedCallers = callers;
        }
        return allowedCallers;
    }
}
