/*
 * Drives the system media player through AudioManager and keeps playState, a shared static view of
 * whether music plays. The key senders dispatch a media key and set playState at once. A
 * main-looper poller started by getPlayerState corrects playState from isMusicActive each second
 * and broadcasts each change, until stopGetPlayerState removes it.
 */
package com.welberel.wellfit.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.welberel.wellfit.GetInfoApplication;

/**
 * playMusic/pauseMusic/nextMusic/preMusic send the media key; Music_setPlay/Music_setPause record the state,
 * Music_setNextSong/Music_setLastSong send nothing (the key went with their partner), the volume calls adjust the
 * music stream. getPlayerState polls the player each second during a ride.
 */
public class MusicControl {
	/**
	 * The poller compares this with isMusicActive and broadcasts only when they differ, so the
	 * early set in playMusic or pauseMusic means no broadcast for that change if the player
	 * follows.
	 */
	public static boolean playState = false;

	private static final long POLL_MS = 1000;
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final Runnable poller = new Runnable() {
		@Override
		public void run() {
			Context context = GetInfoApplication.getAppContext();
			boolean active = audio(context).isMusicActive();
			if (active != playState) {
				playState = active;
				context.sendBroadcast(new Intent(active ? "com.welberel.action.music.state.play"
						: "com.welberel.action.music.state.pause"));
			}
			// Reposts itself, so polling continues until removeCallbacks runs.
			handler.postDelayed(this, POLL_MS);
		}
	};

	private static AudioManager audio(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	private static void sendKey(Context context, int keyCode) {
		AudioManager am = audio(context);
		// Sends the down event and then the up event, making one complete key press.
		am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	public static void playMusic(Context context) {
		sendKey(context, KeyEvent.KEYCODE_MEDIA_PLAY);
		playState = true;
	}

	public static void pauseMusic(Context context) {
		sendKey(context, KeyEvent.KEYCODE_MEDIA_PAUSE);
		playState = false;
	}

	public static void nextMusic(Context context) {
		sendKey(context, KeyEvent.KEYCODE_MEDIA_NEXT);
	}

	public static void preMusic(Context context) {
		sendKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
	}

	public static void Music_setPlay(Context context) {
		playState = true;
	}

	public static void Music_setPause(Context context) {
		playState = false;
	}

	public static void Music_setNextSong(Context context) {
	}

	public static void Music_setLastSong(Context context) {
	}

	public static void Music_setVoiceRaise(Context context) {
		audio(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	public static void Music_setVoiceLower(Context context) {
		audio(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	public static void getPlayerState() {
		// Removing first keeps at most one poller queued, so a second call does not double the
		// polling rate.
		handler.removeCallbacks(poller);
		handler.post(poller);
	}

	public static void stopGetPlayerState() {
		handler.removeCallbacks(poller);
	}
}
