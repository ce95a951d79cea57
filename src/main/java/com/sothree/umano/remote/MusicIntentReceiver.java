/*
 * Turns audio-related broadcasts into commands for the streaming service. A noisy-audio broadcast
 * shows a toast and sends a pause. A media-button broadcast, or the app's own MUSIC_INTENT
 * carrying a KeyEvent, is mapped by key code to a StreamingService action string. Alarm key codes
 * 2000 and 2001 take the same path, and 2001 also brings HomeActivity to the front.
 */
package com.sothree.umano.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sothree.umano.audio.StreamingService;

public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The noisy broadcast fires when audio output is about to switch to the speaker, such as
        // when headphones are unplugged, so playback is paused before sound comes out loud.
        if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            // signal your service to stop playback
        	Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();
            context.startService(new Intent("com.sothree.umano.streaming.PAUSE"));
        }
        else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) ||
        		intent.getAction().equals("com.sothree.umano.remote.MUSIC_INTENT")) {
        	// Both the platform media button and the app's own action carry the key in
        	// EXTRA_KEY_EVENT.
        	KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        	// One button press delivers a down and an up event; acting only on ACTION_DOWN keeps a
        	// press from firing its command twice.
        	if(event.getAction() == KeyEvent.ACTION_DOWN) {
        		// An explicit intent addressed to StreamingService; each case sets only its action
        		// and extras, and a key code with no case leaves it unsent.
        		Intent audioIntent = new Intent(context, StreamingService.class);
        		switch(event.getKeyCode()) {
        		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        		case KeyEvent.KEYCODE_HEADSETHOOK: 
        			audioIntent.setAction("com.sothree.umano.streaming.TOGGLE");
        			// KEEP_AUDIO_FOCUS is set only for toggle, pause and pause-by-alarm, never for
        			// play, next, previous, stop or like.
        			audioIntent.putExtra("com.sothree.umano.streaming.KEEP_AUDIO_FOCUS", true);
            		context.startService(audioIntent);
            		break;
        		case KeyEvent.KEYCODE_MEDIA_PLAY:
        			audioIntent.setAction("com.sothree.umano.streaming.PLAY");
	        		context.startService(audioIntent);
	        		break;
        		case KeyEvent.KEYCODE_MEDIA_PAUSE:
        			audioIntent.setAction("com.sothree.umano.streaming.PAUSE");
        			audioIntent.putExtra("com.sothree.umano.streaming.KEEP_AUDIO_FOCUS", true);
	        		context.startService(audioIntent);
	        		break;
        		case KeyEvent.KEYCODE_MEDIA_NEXT:
        			audioIntent.setAction("com.sothree.umano.streaming.NEXT_ARTICLE");
	        		context.startService(audioIntent);
	        		break;
        		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        			audioIntent.setAction("com.sothree.umano.streaming.PREVIOUS_ARTICLE");
	        		context.startService(audioIntent);
	        		break;
        		case KeyEvent.KEYCODE_MEDIA_STOP:
        			audioIntent.setAction("com.sothree.umano.streaming.KILL");
	        		context.startService(audioIntent);
	        		break;
        		case KeyEvent.KEYCODE_MEDIA_RECORD:
        			audioIntent.setAction("com.sothree.umano.streaming.LIKE_ARTICLE");
	        		context.startService(audioIntent);
	        		break;
	        	case 2000: // app-specific key code: pause requested by an alarm
        			audioIntent.setAction("com.sothree.umano.streaming.PAUSE_BY_ALARM");
        			audioIntent.putExtra("com.sothree.umano.streaming.KEEP_AUDIO_FOCUS", true);
	        		context.startService(audioIntent);
	        		break;
	        	case 2001: // app-specific key code: play requested by an alarm
        			audioIntent.setAction("com.sothree.umano.streaming.PLAY_BY_ALARM");
	        		context.startService(audioIntent);
	        		Intent homeIntent = new Intent();
	        		homeIntent.setClassName("com.sothree.umano", "com.sothree.umano.activities.HomeActivity");
	        		// Starting an activity from a receiver's context, which is not an activity,
	        		// requires FLAG_ACTIVITY_NEW_TASK.
	        		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		context.startActivity(homeIntent);
	        		break;
        		}
        	}
        }
    }
}
