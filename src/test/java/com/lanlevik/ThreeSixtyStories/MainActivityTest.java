package com.lanlevik.ThreeSixtyStories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void offline() {
		ShadowMainActivity.calls.clear();
		Stories.network(-1);
	}

	@Test
	public void startRegistersWithTheRendererAndUnpacksWaitingStories() throws Exception {
		File waiting = Stories.sdcard("360Stories/to-unzip/demo.rpz");
		Stories.rpz(waiting, Stories.TWO_CHAPTERS);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertTrue(ShadowMainActivity.calls.get(0).startsWith("nativeSetAppInterface(" + activity + ")"));
		assertEquals("nativeSetIsLoadingRss(1, true)", ShadowMainActivity.calls.get(1));
		assertTrue(ShadowMainActivity.called("nativeInitPanoThumbnailsView"));
		assertTrue(Stories.sdcard("360Stories/ready-to-play/demo/story.rpl").isFile());
		assertFalse(waiting.exists());
	}

	@Test
	public void playsAChapter() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String root = Stories.readyToPlay("demo", Stories.TWO_CHAPTERS);
		ShadowMainActivity.calls.clear();

		activity.setStoryPathFromNative("demo");
		Stories.frames(activity, 10);
		assertEquals(2, players.size());
		assertTrue(players.get(0).isPlaying() && players.get(0).isLooping());
		assertTrue(players.get(1).isPlaying() && !players.get(1).isLooping());
		Stories.frames(activity, 30);

		assertEquals(Arrays.asList(
				"nativeSetAtEndOfChapter(1, false, <blank/>|)",
				"nativeSetShowBlack(1, true)",
				"nativeLoadPanoImage(1, " + root + "a.jpg)",
				"nativeSetShowBlack(1, false)",
				"nativeSetBillboardedText(1, Hi|, 0.0, 1.0, 3.0, " + 0xff0080ffL + ")",
				"nativeSetBillboardedText(1, <blank/>|, 0.0, 1.0, 3.0, -1)",
				"nativeSetShowBlack(1, true)",
				"nativeLoadPano3DImage(1, " + root + "l.jpg, " + root + "r.jpg)",
				"nativeSetShowBlack(1, false)",
				"nativeSetShowBlack(1, false)",
				"nativeSetAtEndOfChapter(1, true, The end|)"), ShadowMainActivity.calls);
		for (MediaPlayer player : players) {
			assertFalse(player.isPlaying());
		}

		// A sound whose file is missing stays silent, and the rest plays. A player called in the
		// wrong state goes into its error state, as on a device.
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		Stories.readyToPlay("gone", Stories.TWO_CHAPTERS.replace("once.wav", "gone.wav"));
		ShadowMainActivity.calls.clear();
		activity.setStoryPathFromNative("gone");
		Stories.frames(activity, 5);
		assertTrue(ShadowMainActivity.calls.contains("nativeSetBillboardedText(1, Hi|, 0.0, 1.0, 3.0, " + 0xff0080ffL + ")"));
	}

	@Test
	public void opensAStoryOrFallsBackToStills() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String root = Stories.readyToPlay("demo", Stories.TWO_CHAPTERS);

		activity.setStoryPathFromNative("demo");
		Stories.frames(activity, 1);
		assertTrue(ShadowMainActivity.calls.contains("nativeLoadPanoImage(1, " + root + "a.jpg)"));
		assertFalse(ShadowMainActivity.called("nativeActivateStillsViews"));

		// The renderer's next frame is queued for the main thread when the user opens a broken story.
		Thread render = new Thread(() -> Stories.frames(activity, 1));
		render.start();
		render.join();
		activity.setStoryPathFromNative("missing");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowMainActivity.called("nativeActivateStillsViews"));
	}

	@Test
	public void changesChapterAroundTheStory() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String root = Stories.readyToPlay("demo", Stories.TWO_CHAPTERS);
		activity.setStoryPathFromNative("demo");
		Stories.frames(activity, 5);

		activity.nextChapter();
		ShadowMainActivity.calls.clear();
		Stories.frames(activity, 1);
		assertTrue(ShadowMainActivity.calls.contains("nativeLoadPanoImage(1, " + root + "b.jpg)"));

		activity.nextChapter();
		ShadowMainActivity.calls.clear();
		Stories.frames(activity, 5);
		assertTrue(ShadowMainActivity.calls.contains("nativeLoadPanoImage(1, " + root + "a.jpg)"));
		assertTrue(ShadowMainActivity.calls.contains("nativeSetBillboardedText(1, Hi|, 0.0, 1.0, 3.0, " + 0xff0080ffL + ")"));

		activity.previousChapter();
		ShadowMainActivity.calls.clear();
		Stories.frames(activity, 1);
		assertTrue(ShadowMainActivity.calls.contains("nativeLoadPanoImage(1, " + root + "b.jpg)"));
	}

	@Test
	public void pausesAndResumes() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Stories.readyToPlay("demo", Stories.TWO_CHAPTERS);
		activity.setStoryPathFromNative("demo");
		Stories.frames(activity, 2);
		MediaPlayer loop = players.get(0);
		MediaPlayer once = players.get(1);

		controller.pause();
		Stories.frames(activity, 5);
		assertFalse(loop.isPlaying() || once.isPlaying());
		assertFalse(ShadowMainActivity.called("nativeSetBillboardedText"));
		controller.resume();
		assertTrue(loop.isPlaying() && once.isPlaying());
		Stories.frames(activity, 2);
		assertTrue(ShadowMainActivity.called("nativeSetBillboardedText"));

		activity.togglePause();
		assertFalse(loop.isPlaying() || once.isPlaying());
		activity.togglePause();
		assertTrue(loop.isPlaying() && once.isPlaying());

		activity.isLoading(true);
		assertTrue(loop.isPlaying());
		assertFalse(once.isPlaying());
		activity.isLoading(false);
		assertTrue(once.isPlaying());
	}

	@Test
	public void showsAPickedImage() {
		Robolectric.setupContentProvider(MediaStoreImages.class, "media");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		activity.loadUiImage(Uri.parse("content://media/external/images/media/7"));

		assertEquals("nativeLoadPanoImage(1, /sdcard/DCIM/7.jpg)",
				ShadowMainActivity.calls.get(ShadowMainActivity.calls.size() - 1));
	}

	/** The device's media store, as far as a picked image's file path goes. */
	public static class MediaStoreImages extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {"/sdcard/DCIM/" + uri.getLastPathSegment() + ".jpg"});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
