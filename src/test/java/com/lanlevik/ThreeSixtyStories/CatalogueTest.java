package com.lanlevik.ThreeSixtyStories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.lanlevik.ThreeSixtyStories.StoryRssParser.RpzEntry;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
	static final String AVAILABLE = "360Stories/available-for-download/";

	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	Closeable server;

	@Before
	public void serveTheSiteOnWifi() throws Exception {
		ShadowMainActivity.calls.clear();
		server = StorySite.serve(site.getRoot());
		Stories.network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopTheSite() throws IOException {
		server.close();
	}

	/** Puts the feed of these items on the site, each with its thumbnail. */
	void feed(String... items) throws IOException {
		String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>360 Stories</title>";
		for (int i = 0; i < items.length; i += 2) {
			write("thumbs/" + items[i] + ".jpg", items[i]);
			feed += "<item><guid>" + items[i] + "</guid><title>" + items[i + 1] + "</title>"
					+ "<link>https://stories.example/rpz/" + items[i] + ".rpz</link>"
					+ "<thumbnail>https://stories.example/thumbs/" + items[i] + ".jpg</thumbnail></item>";
		}
		write("rss/riftss3.xml", feed + "</channel></rss>");
	}

	void write(String path, String text) throws IOException {
		File file = new File(site.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void loadsTheCatalogue() throws Exception {
		feed("one", "First Story", "two", "Second");

		Robolectric.buildActivity(MainActivity.class).setup();
		Stories.waitFor(null, "nativeInitPanoThumbnailsView");

		File first = Stories.sdcard(AVAILABLE + "First-Story");
		assertEquals("one", read(new File(first, "thumb.jpg")));
		assertEquals("one\nFirst Story\nhttps://stories.example/rpz/one.rpz\n",
				read(new File(first, StoryRssParser.META_FILE)));
		assertEquals("two", read(Stories.sdcard(AVAILABLE + "Second/thumb.jpg")));
		assertEquals("nativeSetIsLoadingRss(1, false)",
				ShadowMainActivity.calls.get(ShadowMainActivity.calls.size() - 2));
	}

	@Test
	public void catalogueIsDoneAtOnceOfflineOrWhenTheFeedFailsOrIsEmpty() throws Exception {
		Stories.network(-1);
		Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(ShadowMainActivity.called("nativeInitPanoThumbnailsView"));

		ShadowMainActivity.calls.clear();
		Stories.network(ConnectivityManager.TYPE_MOBILE);
		Robolectric.buildActivity(MainActivity.class).setup();
		Stories.waitFor(null, "nativeInitPanoThumbnailsView");
		assertTrue(ShadowMainActivity.called("nativeInitPanoThumbnailsView"));

		ShadowMainActivity.calls.clear();
		feed();
		Robolectric.buildActivity(MainActivity.class).setup();
		Stories.waitFor(null, "nativeInitPanoThumbnailsView");
		assertTrue(ShadowMainActivity.called("nativeInitPanoThumbnailsView"));
	}

	@Test
	public void titleLeadingOutOfTheDownloadFolderIsSkipped() throws Exception {
		feed("one", "First", "evil", "../../escape");

		Robolectric.buildActivity(MainActivity.class).setup();
		Stories.waitFor(null, "nativeInitPanoThumbnailsView");

		assertTrue(ShadowMainActivity.called("nativeInitPanoThumbnailsView"));
		assertTrue(Stories.sdcard(AVAILABLE + "First/thumb.jpg").isFile());
		assertFalse(Stories.sdcard("escape").exists());
	}

	@Test
	public void parserTakesEachItemAndSkipsUnknownTags() throws Exception {
		String feed = "<rss version=\"2.0\"><channel><title>Site</title><link>http://stories.example/</link>"
				+ "<item><guid>one</guid><title>First</title><description><title>Not a title</title></description>"
				+ "<link>http://stories.example/rpz/one.rpz</link>"
				+ "<thumbnail>http://stories.example/thumbs/one.jpg</thumbnail></item></channel></rss>";

		List<RpzEntry> entries = new StoryRssParser().parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));

		assertEquals(1, entries.size());
		RpzEntry entry = entries.get(0);
		assertEquals(Arrays.asList("one", "First", "http://stories.example/rpz/one.rpz", "http://stories.example/thumbs/one.jpg"),
				Arrays.asList(entry.id, entry.title, entry.link, entry.thumbnail));
	}

	@Test
	public void downloadsAndUnpacksAStoryOnWifi() throws Exception {
		Stories.rpz(new File(site.getRoot(), "rpz/demo.rpz"), Stories.TWO_CHAPTERS);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Stories.waitFor(null, "nativeInitPanoThumbnailsView");
		File download = new File(activity.getExternalCacheDir(), "rpz/demo.rpz");
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), "an earlier download".getBytes(StandardCharsets.UTF_8));

		activity.downloadRpzFromNative("https://stories.example/rpz/demo.rpz");
		assertTrue(ShadowMainActivity.calls.contains("nativeSetInputIsDisabled(1, true)"));
		assertTrue(ShadowMainActivity.calls.contains("nativeResetPanorama(1)"));
		Stories.waitFor(activity, "nativeShowThumbnails");

		assertTrue(Stories.sdcard("360Stories/ready-to-play/demo/story.rpl").isFile());
		assertFalse(download.exists());
		List<String> calls = ShadowMainActivity.calls;
		assertEquals(Arrays.asList("nativeForceThumbnailRefresh(1)", "nativeShowDownloadingText(1, false, 0)",
				"nativeSetInputIsDisabled(1, false)", "nativeShowThumbnails(1)"),
				calls.subList(calls.size() - 4, calls.size()));
	}

	@Test
	public void refusesOffWifiAndToastsAFailedDownload() throws Exception {
		Stories.network(ConnectivityManager.TYPE_MOBILE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Stories.waitFor(null, "nativeInitPanoThumbnailsView");

		activity.downloadRpzFromNative("https://stories.example/rpz/demo.rpz");
		assertTrue(ShadowMainActivity.called("nativeDisplayNoWifi"));
		assertFalse(activity.downloading);

		Stories.network(ConnectivityManager.TYPE_WIFI);
		activity.updateConnectedFlags();
		activity.downloadRpzFromNative("https://stories.example/rpz/missing.rpz");
		Stories.waitFor(activity, "nativeShowThumbnails");
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(Stories.sdcard("360Stories/ready-to-play/missing").exists());

		// One removed before it is done, as when the user cancels it, fails too.
		ShadowMainActivity.calls.clear();
		activity.downloadRpzFromNative("https://stories.example/rpz/missing.rpz");
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// the latest of the two downloads, as ids count from 0
		manager.remove(shadowOf(manager).getRequestCount() - 1);
		Stories.frames(activity, 1);
		assertTrue(ShadowMainActivity.calls.contains("nativeShowThumbnails(1)"));
		assertFalse(activity.downloading);
	}
}
