/*
 * Plays one chapter against a clock. tick advances the position unless paused, then walks every
 * timeline object of the chapter, activating those whose start-to-stop range covers the position
 * and deactivating active ones whose stop has passed. Activation dispatches on type: texts go to a
 * native billboard, audio to the RiftAudioPlayer, and scenes load a mono or stereo panorama. The
 * pause flag is shared with toggleAudio, which pauses or resumes active audio. stop deactivates
 * everything when the chapter is left.
 */
package com.lanlevik.ThreeSixtyStories;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TimeLine {

	public static final String TAG = "TimeLine";

	private MainActivity mainActivity;
	private Story story;
	private RiftPlayerChapter chapter;
	private double startTime;
	private double currentTimeLinePosition = 0.0;
	private Boolean isPaused = false;
	private RiftAudioPlayer audioPlayer;
	private Boolean triggerChapterEnd = false;

	private List<RiftText> activeTexts = new ArrayList<RiftText>();

	public TimeLine(RiftPlayerChapter chapter, Story story, double startTime,
			RiftAudioPlayer audioPlayer, MainActivity mainActivity) {
		this.chapter = chapter;
		this.story = story;
		this.startTime = startTime;
		this.audioPlayer = audioPlayer;
		this.mainActivity = mainActivity;

		// The screen stays black until a scene activates and clears it in activateScene.
		MainActivity.nativeSetShowBlack(mainActivity.appPtr, true);
	}

	public double getStartTime() {
		return this.startTime;
	}

	public void setStartTime(double startTime) {
		this.startTime = startTime;
	}

	/**
	 * Returns the time at which the chapter counts as completed
	 */
	public double completedAt() {
		return chapter.completedAt;
	}

	public String getEndOfChapterText() {
		if (chapter.chapterData == null
				|| chapter.chapterData.EndOfChapterText == null) {
			// Strings built for the native text calls end with "|", as in activateText and
			// deactivateText.
			return "End of Chapter.\nSwipe to move forward." + "|";

		} else {
			return chapter.chapterData.EndOfChapterText + "|";
		}

	}

	/**
	 * Returns true once the timeline has reached the chapter's completion time
	 */
	public boolean isCompleted() {
		// completedAt can be moved by deactivateTLO: an ending audio deactivated at position 42.5
		// sets it to 42.5, so this is true from then on.
		return chapter.completedAt <= currentTimeLinePosition;
	}

	public void togglePause() {
		isPaused = !isPaused;
		toggleAudio(false);
	}

	public void pauseWithBackrepeatingAudio() {
		isPaused = true;
		toggleAudio(true);
	}

	public void unPauseWithBackrepeatingAudio() {
		isPaused = false;
		toggleAudio(true);
	}

	public void pause() {
		isPaused = true;
		toggleAudio(false);
	}

	public void unPause() {
		isPaused = false;
		toggleAudio(false);
	}

	public boolean isPaused() {
		return isPaused;
	}

	/**
	 * Only active audio is touched. When paused with keepRepeatingSoundsPlaying true, repeating
	 * audio keeps playing; when unpaused, every active audio is passed to playRA again.
	 */
	public void toggleAudio(boolean keepRepeatingSoundsPlaying) {
		for (RiftAudio riftAudio : chapter.audioList) {
			if (isPaused && riftAudio.isActive()) {
				if (!keepRepeatingSoundsPlaying || !riftAudio.repeating) {
					pauseAudio(riftAudio);
				}
			} else if (!isPaused && riftAudio.isActive()) {
				activateAudio(riftAudio);
			} 
		}
	}

	/**
	 * Both bounds are inclusive: with start 5 and stop 8, position 5.0 activates.
	 */
	boolean shouldActivate(TimeLineObject riftObject, double timeLinePoint) {
		return !riftObject.isActive()
				&& riftObject.getStartTime() <= timeLinePoint
				&& riftObject.getStopTime() >= timeLinePoint;
	}

	/**
	 * Persisting objects have an infinite stop, so they never pass this test and go only through
	 * stop().
	 */
	boolean shouldDeactivate(TimeLineObject riftObject, double timeLinePoint) {
		return riftObject.isActive() && riftObject.getStopTime() <= timeLinePoint
				&& riftObject.getStartTime() <= timeLinePoint;
	}

	void activateText(RiftText riftText) {

		// The list lets the billboard clear only once the last shown text leaves; the newest
		// activation overwrites what is displayed.
		activeTexts.add(riftText);
		Log.d(TAG, "activateText:" + riftText.textData.Content);
		MainActivity.nativeSetBillboardedText(
				mainActivity.appPtr, 
				riftText.textData.Content + "|",
				riftText.getOffset(), 
				riftText.getScale(), 
				riftText.getDistance(),
				riftText.getColor()
				);
	}

	void deactivateText(RiftText riftText) {
		Log.d(TAG, "deactivateText");
		activeTexts.remove(riftText);
		if (activeTexts.isEmpty()) {
			Log.d(TAG, "clear text");
			MainActivity.nativeSetBillboardedText(mainActivity.appPtr,
					"<blank/>|", 0, 1, 3, -1);
		}
	}

	void activateAudio(RiftAudio riftAudio) {
		audioPlayer.playRA(riftAudio);
	}

	void deactivateAudio(RiftAudio riftAudio) {
		audioPlayer.destroyRA(riftAudio);
	}

	void pauseAudio(RiftAudio riftAudio) {
		audioPlayer.pauseRa(riftAudio);
		riftAudio.isPaused = true;
	}

	void activateScene(RiftScene scene) {
		// A type matching neither string loads nothing but still clears the black screen below.
		if (scene.getSceneData().Type.equalsIgnoreCase("2dequirectangular")) {

			Log.d(TAG, "respath:" + story.ResourceRootPath);
			Log.d(TAG, "ptr:" + mainActivity.appPtr);
			
			MainActivity.nativeLoadPanoImage(
					mainActivity.appPtr, 
					story.ResourceRootPath
							+ scene.getSceneData().EquirectangularPath);
		}
		if (scene.getSceneData().Type.equalsIgnoreCase("3dequirectangular")) {
			MainActivity.nativeLoadPano3DImage(
					mainActivity.appPtr, 
					story.ResourceRootPath
							+ scene.getSceneData().EquirectangularPathLeft,
					story.ResourceRootPath
							+ scene.getSceneData().EquirectangularPathRight);
		}

		MainActivity.nativeSetShowBlack(mainActivity.appPtr, false);
	}

	void deactivateScene(RiftScene scene) {
		// If this is the last scene of a chapter, do not paint black
		if (!scene.isLastSceneInChapter) {
			// For other scenes, each of the scene's audio players is stopped before blacking out.
			for (RiftAudio riftAudio : scene.riftAudios) {
				audioPlayer.getRAMP(riftAudio).stop();
			}
			MainActivity.nativeSetShowBlack(mainActivity.appPtr, true);
		} else {
			MainActivity.nativeSetShowBlack(mainActivity.appPtr, false);
		}
	}

	void activateTLO(TimeLineObject riftObject) {
		riftObject.activate();
		if (riftObject instanceof RiftText) {
			activateText((RiftText) riftObject);
		} else if (riftObject instanceof RiftAudio) {
			Log.d(TAG, "Activating");
			activateAudio((RiftAudio) riftObject);
		} else if (riftObject instanceof RiftScene) {
			activateScene((RiftScene) riftObject);
		}
	}

	void deactivateTLO(TimeLineObject riftObject) {
		riftObject.deactivate();
		if (riftObject instanceof RiftText) {
			deactivateText((RiftText) riftObject);
		} else if (riftObject instanceof RiftAudio) {
			Log.d(TAG, "Deactivating: " + ((RiftAudio) riftObject).audioId);
			deactivateAudio((RiftAudio) riftObject);
			// An ending audio marks the chapter complete at the position where it stops, including
			// during stop().
			if (((RiftAudio) riftObject).endsChapter) {
				chapter.completedAt = currentTimeLinePosition;
			}
		} else if (riftObject instanceof RiftScene) {
			deactivateScene((RiftScene) riftObject);
		}
	}

	void logEveryNSec(String msg, int n, Double curTime, double tickTime) {
		if ((curTime - curTime.intValue()) < tickTime && curTime.intValue() % n == 0)
			Log.d(TAG, msg);
	}

	public void tick(double tickTime) {
		if (!isPaused) {
			// The position freezes while paused, but objects are still checked against it.
			currentTimeLinePosition += tickTime;

		} 

		for (RiftAudio ra : chapter.audioList) {
			audioPlayer.getRAMP(ra).isPlaying();
		}
		// The else-if changes each object at most once per tick.
		for (TimeLineObject riftObject : chapter.allTimeLineObjects) {

			if (shouldActivate(riftObject, currentTimeLinePosition)) {
				activateTLO(riftObject);
			} else if (shouldDeactivate(riftObject,currentTimeLinePosition)) {
				Log.d(TAG, "Deactivating");
				deactivateTLO(riftObject);
			}
		}
	}

	public void stop() {
		// Deactivate all riftobjects of the old timeline
		Log.d(TAG, "STOP CHAPTER");
		// Every object is deactivated whether active or not, so each audio is destroyed and texts
		// may clear the billboard.
		for (TimeLineObject riftObject : chapter.allTimeLineObjects) {
			deactivateTLO(riftObject);
		}
	}
}
