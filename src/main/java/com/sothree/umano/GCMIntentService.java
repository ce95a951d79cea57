package com.sothree.umano;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.api.ApiClient;
import com.sothree.umano.api.ApiRequest;
import com.sothree.umano.api.ApiResponse;
import com.sothree.umano.api.RequestType;
import com.sothree.umano.api.ResponseType;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ImageCache;
import com.sothree.umano.data.User;
import com.sothree.umano.push.WorkerQuitTask;
import com.sothree.umano.util.UrlUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles GCM callbacks. Messages with an "alert" become notifications. Work that needs the
 * network is posted to a private background looper instead of running inline.
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	public static User currentUser;
	private final Random random = new Random();
	private Looper workerLooper;
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		
		// The worker thread lives as long as this service instance; it ends after the work queued
		// before onDestroy. Clip loading and token updates are queued on it in arrival order.
		HandlerThread thread = new HandlerThread("UmanoGCMIntentService:WorkerThread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		workerLooper = thread.getLooper();
	}

	/**
	 * Fallback for token updates when the application has no user yet (see updateDeviceToken).
	 */
	public static void setCurrentUser(User user) {
		currentUser = user;
	}
	
	
	@Override
	protected void onError(Context context, String error) {
		Log.e("GCMBaseIntentService", "Error occured: " + error);
	}
	

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Messages without "alert" are dropped; nothing is shown.
		if (intent.hasExtra("alert")){
			NotificationData data = new NotificationData(this);
			data.text = intent.getStringExtra("alert");
			Log.d("GCMBaseIntentService", "Received a message." + data.text);
			
			data.clipId = null;
			if (intent.hasExtra("cid")) {
				data.clipId = intent.getStringExtra("cid");
			}
			
			// A random id keeps notifications without a numeric "nid" from replacing each other. A
			// parsable "nid" is reused, so a later message with the same nid replaces the earlier
			// notification.
			data.id = random.nextInt();
			if (intent.hasExtra("nid")) {
				String id = intent.getStringExtra("nid");
				try {
					data.id = Integer.parseInt(id);
				}
				catch (NumberFormatException e) {
					// Ignore
				}
			}
			
			if (data.clipId == null) {
				//If there is no clipId, then there's no need to load a clip and it can be shown imediately
				showNotification(context, data);
			}
			else {
				//Download clip and thumbnail in a background thread and then show the notification
				new Handler(workerLooper).post(new ShowNotificationTask(this, context, data));
			}
		}
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		//Device was registered in the system (or was re-registered)
		//Update the server that its registration id has changed.
		new Handler(workerLooper).post(new UpdateTokenTask(this, registrationId));
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		//Device was unregistered from the GCM servers
		new Handler(workerLooper).post(new DeletedTask(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		new Handler(workerLooper).post(new WorkerQuitTask(workerLooper));
	}

	/**
	 * The action holds the current time so each intent differs by Intent.filterEquals; otherwise
	 * request code 0 with FLAG_UPDATE_CURRENT would make every notification share one
	 * PendingIntent, and the newest clip id would overwrite the extras of older notifications.
	 */
	@SuppressLint("InlinedApi")
	private PendingIntent createContentIntent(String clipId) {
		Intent i = new Intent(this, HomeActivity.class);
		if (clipId != null) {
			i.putExtra("extra_clip_id", clipId);
		}
		i.setAction(Long.toString(System.currentTimeMillis()));
		// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get CLEAR_TOP |
		// SINGLE_TOP.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		return PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@SuppressLint("NewApi")
	private void showNotification(Context context, NotificationData data) {	
		// A message without text never produces a notification.
		if (data == null || data.text == null) {
			return;
		}
		
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
	    //Build the notificaion
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
			.setDefaults(Notification.DEFAULT_SOUND)
			.setSmallIcon(R.drawable.ic_notif)
			.setContentTitle("Umano")
			.setContentText(data.text);
		builder.setContentIntent(createContentIntent(data.clipId));
		Notification notification = builder.build();
		
		if (data.clip == null) {
			//If no clip is available, ignore the image (there's no point in showing a "default image" when it's not clip related)
			manager.notify(data.id, notification);
		}
		else {
			//Two different views
			notification.contentView = buildRemoteViews(false, data);
			// bigContentView (expanded layout) exists only from API 16.
			if (supportsBigViews()) {
				notification.bigContentView = buildRemoteViews(true, data);
			}
			// Posting with custom views can throw. Clearing data.clip sends the retry down the
			// plain branch, so it recurses at most once.
			try {
				manager.notify(data.id, notification);
			}
			catch (RuntimeException e) {
				Log.e("GCMBaseIntentService", "error", e);
				//Clear data.clip and show again without the custom views.
				data.clip = null;
				showNotification(context, data);
			}
		}
	}
	
	/**
	 * includeDescription picks the expanded layout. Null fields are skipped and keep the layout's
	 * defaults.
	 */
	private RemoteViews buildRemoteViews(boolean includeDescription, NotificationData data) {
		RemoteViews rv;
		if (includeDescription) {
			rv = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_clip_expanded);
		}
		else {
			rv = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_clip_normal);
		}
		if (data.icon != null) {
			rv.setImageViewBitmap(R.id.icon, data.icon);
		}
		if (data.text != null) {
			rv.setTextViewText(R.id.title, data.text);
		}
		if (data.clip != null) {
			rv.setTextViewText(R.id.source, data.clip.getSourceName() + " • Umano");
		}
		
		return rv;
	}
	
	private boolean supportsBigViews() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Blocking network call; run it only on the worker looper. The application's user wins over
	 * currentUser. onDeviceTokenUpdated fires only on a USER response.
	 */
	final void updateDeviceToken(String registrationId) {
		Log.d("GCMBaseIntentService", "Updating device token to: " + (registrationId != null ? registrationId : "nothing (clear)"));
		
		UmanoApplication app = (UmanoApplication) getApplication();
		User user = app.getUser() != null ? app.getUser() : currentUser;
		if (user == null) {
			Log.e("GCMBaseIntentService", "Failed to update: current user is null");
		}
		else {
			ApiClient client = ApiClient.getInstance(getApplicationContext());
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("device_token", registrationId));
	    	ApiRequest request = new ApiRequest(RequestType.USER_UPDATE, user.getId(), params);
	    	ApiResponse response = client.execute(request);
			if (response != null && response.getType() == ResponseType.USER) {
				Log.d("GCMBaseIntentService", "Device token updated.");
				app.onDeviceTokenUpdated();
			}
			else {
				Log.e("GCMBaseIntentService", "Device token update failed");
				if (response != null) {
					Log.e("GCMBaseIntentService", response.getMessage());
				}
			}
		}
	}
	
	/**
	 * Blocking; runs on the worker looper. When the clip load does not return a CLIP response, no
	 * notification is shown.
	 */
	private void loadClipAndNotify(Context context, NotificationData data) {
		if (context == null) {
			return;
		}
		
		ApiClient client = ApiClient.getInstance(context);
		ApiRequest request = new ApiRequest(RequestType.CLIP_LOAD, data.clipId, null, true);
		ApiResponse response = client.execute(request);
    	
		if (response != null && response.getType() == ResponseType.CLIP) {
			Clip clip = response.getClip();
			if (context != null && clip != null && clip.getImageUrl() != null) {
				ImageCache cache = ImageCache.getInstance(context);
				// Cache first, then a 250x250 download. A failed download leaves icon null and the
				// notification shows without an image.
				data.icon = cache.getBitmap(clip.getImageUrl());
				if (data.icon == null) {
					try {
						data.icon = cache.loadBitmap(UrlUtils.resolve(clip.getImageUrl()), 250, 250);
					}
					catch (Exception e) {
						//ignore
					}
				}
			}
			if (response != null && response.getType() == ResponseType.CLIP) {
				data.clip = response.getClip();
	            showNotification(context, data);
			}
			else if (data != null){
				//This won't have the image
				showNotification(context, data);
			}
		}
	}
}
