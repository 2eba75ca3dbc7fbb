package com.lanlevik.ThreeSixtyStories;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;

/**
 * Keeps one MediaPlayer per RiftAudio. A player is created on first use and dropped by destroyRA.
 */
public class RiftAudioPlayer {
	public static final String TAG = "RiftAudioPlayer";

	HashMap<RiftAudio, MediaPlayer> mediaPlayers = new HashMap<RiftAudio, MediaPlayer>();
	Context context;

	public RiftAudioPlayer(Context context) {
		this.context = context;
	}

	/**
	 * Every other method goes through here, so pausing or destroying an audio that never played
	 * creates its player first.
	 */
	public MediaPlayer getRAMP(RiftAudio ra) {
		MediaPlayer mp;
		//we have to have an MP to work with
		if (this.mediaPlayers.containsKey(ra)) {
			//already exists, return it for handling
			mp = this.mediaPlayers.get(ra);
		} else {
			//doesn't exist, create
			Log.d(TAG, "creating @ context" + this.context);
			Log.d(TAG, "ends chapter: " + ra.endsChapter);
			mp = MediaPlayer.create(this.context, ra.getUri());

			// create gives null for a missing or unplayable file: a player with nothing to play
			// stands in, silent. Else, without an explicit stop time, set stopTime to the actual
			// duration so that the audio doesn't get cut off.
			if (mp == null) {
				mp = new MediaPlayer();
			} else if (!ra.repeating && ra.getStopTime() == Double.POSITIVE_INFINITY) {
				// Duration is in milliseconds and stop times are in seconds: start 10.0 with a
				// 4500 ms duration gives stop 14.5. This changes ra itself and runs once per
				// cached player.
				ra.setStopTime(ra.getStartTime() + mp.getDuration() / 1000.0);
			}

			mp.setLooping(ra.repeating);
			this.mediaPlayers.put(ra, mp);
		}
		return mp;
	}
	public boolean raHasMediaPlayer(RiftAudio ra) {
		return (this.mediaPlayers.containsKey(ra));
	}
	public void playRA(RiftAudio ra) {
		MediaPlayer mp = this.getRAMP(ra);
		Log.d(TAG, "playing " + ra.getAudioId() + " stopTime: " + ra.getStopTime());
		mp.start();
	}
	public void pauseRa(RiftAudio ra) {
		MediaPlayer mp = this.getRAMP(ra);
		Log.d(TAG, "pausing " + ra.getAudioId());
		ra.isPaused = true;
		mp.pause();
	}
	/**
	 * After remove, a later call for the same ra builds a fresh player.
	 */
	public void destroyRA(RiftAudio ra) {
		MediaPlayer mp = this.getRAMP(ra);
		Log.d(TAG, "stopping " + ra.getAudioId());
		mp.stop();
		mp.reset();
		mp.release();
		this.mediaPlayers.remove(ra);
	}

}
