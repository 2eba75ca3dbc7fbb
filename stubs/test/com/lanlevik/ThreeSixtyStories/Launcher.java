// The start, under Robolectric: plays the parts of Android (network, files, sound decoding) and of
// the native renderer (its frames and calls) around MainActivity, and prints the renderer calls.
// Options (system properties): site, rpz, link, story, seconds; the README tells each.
package com.lanlevik.ThreeSixtyStories;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/** A frame a little over the app's 0.1 s step, so that each frame ticks the story once. */
	static final double FRAME = 0.1001;
	double clock;
	int printed;

	@Test
	public void start() throws Exception {
		String site = System.getProperty("site");
		String rpz = System.getProperty("rpz");
		String link = System.getProperty("link");
		String story = System.getProperty("story");
		int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
		Context context = RuntimeEnvironment.getApplication();

		Closeable server = null;
		NetworkInfo network = null;
		if (site != null) {
			server = StorySite.serve(new File(site));
			network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		}
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		if (rpz != null) {
			File toUnzip = new File(Environment.getExternalStorageDirectory(), "360Stories/to-unzip");
			toUnzip.mkdirs();
			Files.copy(new File(rpz).toPath(), new File(toUnzip, new File(rpz).getName()).toPath());
		}

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		int waited = 0;
		do {
			frame(null);
		} while (!ShadowMainActivity.called("nativeInitPanoThumbnailsView") && ++waited < 1000);
		if (link != null) {
			activity.downloadRpzFromNative(link);
			while (activity.downloading) {
				frame(activity);
			}
		}
		if (story != null) {
			decodeSounds(context, new File(Environment.getExternalStorageDirectory() + activity.UNZIPPED_FOLDER + story));
			activity.setStoryPathFromNative(story);
			for (int i = 0; i < seconds * 10; i++) {
				frame(activity);
			}
		}
		if (server != null) {
			server.close();
		}
	}

	/**
	 * One renderer frame: the app's frame call, then what the main thread has waiting. At the end
	 * of a chapter the user swipes forward.
	 */
	void frame(MainActivity activity) throws InterruptedException {
		if (activity != null) {
			clock += FRAME;
			activity.frameFromNative(clock);
		}
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		for (; printed < ShadowMainActivity.calls.size(); printed++) {
			String call = ShadowMainActivity.calls.get(printed);
			System.out.printf("%7.1f  %s%n", clock, call);
			if (activity != null && call.startsWith("nativeSetAtEndOfChapter(" + activity.appPtr + ", true")) {
				activity.nextChapter();
			}
		}
	}

	/** The device's decoder: each sound file of the story that Java can read gets its length. */
	static void decodeSounds(Context context, File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				decodeSounds(context, file);
				continue;
			}
			try {
				AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
				int milliseconds = (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(file.getPath())),
						new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
			} catch (Exception e) {
				// not a sound that Java reads
			}
		}
	}
}
