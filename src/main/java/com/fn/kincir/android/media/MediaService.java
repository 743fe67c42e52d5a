package com.fn.kincir.android.media;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.fn.kincir.android.utils.Logger;

/**
 * Started service that streams a single audio source. Each "play" command replaces the current
 * player.
 */
public class MediaService extends Service implements MediaPlayer.OnPreparedListener {

	private MediaPlayer mediaPlayer;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		String action = intent == null ? null : intent.getAction();
		if ("play".equals(action)) {
			
			// The old player is stopped and released before a new one is made, so only one stream
			// plays at a time. reset() stops it in any state, even one whose setup failed.
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
			String path = intent.getStringExtra("media_uri");
			
			// Setup failures, such as a bad or null path, are logged and swallowed, leaving
			// mediaPlayer unprepared.
			try {
				Logger.e("j.smith", "URL : " + path);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(path);
				mediaPlayer.setOnPreparedListener(this);
				// Preparation runs in the background, and playback starts in onPrepared.
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				Logger.e("j.smith", "Exception : " + e);
			}
		}
		// Sticky, so after the process is killed the service restarts with a null intent and plays
		// nothing.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.e("j.smith", "Start");
		mp.start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.e("j.smith", "onDestroy");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

}
