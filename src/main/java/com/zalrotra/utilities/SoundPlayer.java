/*
 * Plays a raw sound resource unless the ringer is silent or on vibrate, keeping each started
 * MediaPlayer in a static list until playback ends. Each playSound call creates a new player, so
 * sounds can overlap. When any player completes, the shared completion listener stops and releases
 * every listed player that is no longer playing.
 */
package com.zalrotra.utilities;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;

public final class SoundPlayer {

	private static MediaPlayer currentPlayer = null;
	/**
	 * Shared by all calls; holds started players so they can be released after they finish.
	 */
	private static ArrayList activePlayers = new ArrayList();
	
	public static void playSound(Context context, int resId) {
		
		AudioManager audioService = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);		
		
		// 1 = device is silenced, 0 = sounds may play
		int playpref;
		switch (audioService.getRingerMode()) {
        	case AudioManager.RINGER_MODE_SILENT:
        		playpref = 1;
        		break;
        	case AudioManager.RINGER_MODE_VIBRATE:
        		playpref = 1;
        		break;
        	case AudioManager.RINGER_MODE_NORMAL:
        		playpref = 0;
        		break;        		
        	default:
        		playpref = 0;
        		break;
		}

		if (playpref == 0) {
			// MediaPlayer.create returns null when the player cannot be made, and then nothing
			// plays.
			currentPlayer = MediaPlayer.create(context, resId);
			if (currentPlayer != null) {
				activePlayers.add(currentPlayer);
				currentPlayer
						.setOnCompletionListener(completionListener);
				currentPlayer.start();
			}
		}
	}

	private static MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public final void onCompletion(MediaPlayer mp) {
			// i advances only when nothing was removed, because removal shifts the next player
			// into slot i.
			int i = 0;
			while (i < activePlayers.size()) {
				// release players that have finished
				if (!(((MediaPlayer)activePlayers.get(i)).isPlaying())) {
					((MediaPlayer)activePlayers.get(i)).stop();
					((MediaPlayer)activePlayers.get(i)).release();
					activePlayers.remove(i);
					continue;
				}
				i++;
			}
		}
	};

}
