/*
 * Builds email intents for the support address and opens a chooser so the user can pick a mail
 * app. sendEmail and sendArticleProblemEmail both start the body with the OS, model and app
 * version block from buildDeviceInfo. sendFeedbackEmail first looks up the app's own PackageInfo
 * and then passes it to sendEmail with no log text.
 */
package com.sothree.umano.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.sothree.umano.data.Clip;

public class EmailFeedback {
	
	public static void sendFeedbackEmail(Activity activity) {
		PackageInfo pInfo = null;
		try {
			// If the package lookup throws NameNotFoundException, the empty catch below swallows
			// it and no email is sent.
			pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			sendEmail(activity, pInfo, null);
		} catch (PackageManager.NameNotFoundException e) {}
	}

	public static void sendEmail(Activity activity, PackageInfo pInfo, String logsText) {
		String[] recipient = new String[] { "support@app.example" };

		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, recipient);
		i.putExtra(Intent.EXTRA_SUBJECT, "App Android Feedback");
		// Log text, when given, follows the device block after a blank line, and null appends
		// nothing.
		i.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(pInfo)+(logsText==null ? "" : "\n\n"+logsText));
		i.setType("message/rfc822");
		activity.startActivityForResult(Intent.createChooser(i, "Send Email"), 0);

	}
	
	public static void sendArticleProblemEmail(Activity activity, Clip article, PackageInfo pInfo) {
		
		String[] recipient = new String[] { "support@app.example" };
		String subject = "Problem with article: "+article.getTitle();

		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_EMAIL, recipient);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(pInfo));
		i.setType("message/rfc822");
		activity.startActivityForResult(Intent.createChooser(i, "Send Email"), 0);

	}

	private static String buildDeviceInfo(PackageInfo pInfo) {
		
		String deviceInfo = "OS: Android, API "+Build.VERSION.SDK_INT+", "+Build.VERSION.RELEASE
				+"\nModel: "+Build.MANUFACTURER.toUpperCase()+" "+Build.MODEL+"\n";
		// A null pInfo drops the version line but keeps the separator that ends the block.
		if (pInfo != null) {
            deviceInfo += "Version Name: " + pInfo.versionName + ", Version Code: " + pInfo.versionCode;
        }
		deviceInfo += "\n____________\n\n";
		
		return deviceInfo;
	}

}
