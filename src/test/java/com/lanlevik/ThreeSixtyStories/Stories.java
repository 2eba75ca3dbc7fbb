package com.lanlevik.ThreeSixtyStories;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Stories, the network and the renderer's clock, as the tests give them to the app. */
class Stories {
	/** Two chapters: 2D and 3D scenes, a coloured text, a repeating and a plain sound; then one 2D scene. */
	static final String TWO_CHAPTERS = "<document><guid>demo-1</guid><title>Demo</title><story>"
			+ "<chapter><title>Morning</title><endtext>The end</endtext>"
			+ "<scene type=\"2dequirectangular\" start=\"0\" stop=\"1\"><scenefile>a.jpg</scenefile></scene>"
			+ "<scene type=\"3dequirectangular\" start=\"1.5\" stop=\"2.5\">"
			+ "<scenefileleft>l.jpg</scenefileleft><scenefileright>r.jpg</scenefileright></scene>"
			+ "<text start=\"0.3\" stop=\"0.8\" color=\"ff8000\">Hi</text>"
			+ "<audio href=\"loop.wav\" start=\"0\" stop=\"2\" repeat=\"yes\"/>"
			+ "<audio href=\"once.wav\" start=\"0\" stop=\"2\"/></chapter>"
			+ "<chapter><scene type=\"2dequirectangular\" start=\"0\" stop=\"1\"><scenefile>b.jpg</scenefile></scene>"
			+ "</chapter></story></document>";

	static double clock;

	static File sdcard(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Writes the story into ready-to-play, with a second of sound for each of its sound files. */
	static String readyToPlay(String name, String rpl) throws IOException {
		File folder = sdcard("360Stories/ready-to-play/" + name);
		folder.mkdirs();
		Files.write(new File(folder, "story.rpl").toPath(), rpl.getBytes(StandardCharsets.UTF_8));
		Context context = RuntimeEnvironment.getApplication();
		for (String sound : new String[] {"loop.wav", "once.wav"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(folder + "/" + sound)),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return folder + "/";
	}

	/** An .rpz as `zip -r` makes it: a top folder named after the file, holding story.rpl. */
	static void rpz(File file, String rpl) throws IOException {
		String name = file.getName().replace(".rpz", "/");
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry(name));
			zip.putNextEntry(new ZipEntry(name + "story.rpl"));
			zip.write(rpl.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Sets the device's network: a ConnectivityManager type, or -1 for none. */
	static void network(int type) {
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** Renderer frames, each a little over the app's 0.1 s step, so that each one ticks the story. */
	static void frames(MainActivity activity, int count) {
		for (int i = 0; i < count; i++) {
			clock += 0.1001;
			activity.frameFromNative(clock);
		}
	}

	/**
	 * Lets background work and the main thread run, with a renderer frame each round when a story
	 * activity is given, until the renderer is told name; 10 s at most.
	 */
	static void waitFor(MainActivity activity, String name) throws InterruptedException {
		for (int i = 0; i < 1000 && !ShadowMainActivity.called(name); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (activity != null) {
				frames(activity, 1);
			}
		}
	}
}
