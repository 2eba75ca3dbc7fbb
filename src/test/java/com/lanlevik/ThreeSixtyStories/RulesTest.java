package com.lanlevik.ThreeSixtyStories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Text text(String start, String stop) {
		Text text = new Text();
		text.Start = start;
		text.Stop = stop;
		text.Content = "words";
		return text;
	}

	static Audio audio(String stop, String repeat, String endsChapter) {
		Audio audio = new Audio();
		audio.Stop = stop;
		audio.Href = "sound.wav";
		audio.Repeat = repeat;
		audio.EndsChapter = endsChapter;
		return audio;
	}

	@Test
	public void startAndStopAreParsedAndDefaultToWholeTimeline() {
		RiftText windowed = new RiftText(text("1.5", "3"));
		assertEquals(1.5, windowed.getStartTime(), 0);
		assertEquals(3.0, windowed.getStopTime(), 0);
		assertFalse(windowed.persisting);

		RiftText open = new RiftText(text(null, null));
		assertEquals(0.0, open.getStartTime(), 0);
		assertEquals(Double.POSITIVE_INFINITY, open.getStopTime(), 0);
		assertTrue(open.persisting);
	}

	@Test
	public void audioRepeatsWhenRepeatIsGivenAndEndsChapterOnlyOnYes() {
		RiftAudio plain = new RiftAudio(audio(null, null, null), "/story/");
		assertEquals("/story/sound.wav", plain.getPath());
		assertFalse(plain.repeating);
		assertFalse(plain.endsChapter);

		assertTrue(new RiftAudio(audio(null, "no", null), "/story/").repeating);
		assertTrue(new RiftAudio(audio(null, null, "YES"), "/story/").endsChapter);
		assertFalse(new RiftAudio(audio(null, null, "no"), "/story/").endsChapter);
	}

	@Test
	public void textOffsetScaleDistanceAndColour() {
		RiftText plain = new RiftText(text(null, null));
		assertEquals(0f, plain.getOffset(), 0);
		assertEquals(1f, plain.getScale(), 0);
		assertEquals(3f, plain.getDistance(), 0);
		assertEquals(-1L, plain.getColor());

		Text given = text(null, null);
		given.vAlign = "Bottom";
		given.scale = 2.5f;
		given.distance = 5f;
		given.color = "123456";
		RiftText styled = new RiftText(given);
		assertEquals(0.5f, styled.getOffset(), 0);
		assertEquals(2.5f, styled.getScale(), 0);
		assertEquals(5f, styled.getDistance(), 0);
		assertEquals(0xff563412L, styled.getColor());
	}

	@Test
	public void chapterCompletesAtItsLatestStopUnlessAnAudioEndsIt() {
		Chapter chapter = new Chapter();
		chapter.TextElements.add(text("0", "12.0"));
		chapter.TextElements.add(text("0", "30.5"));
		chapter.TextElements.add(text("0", null));
		Story story = new Story();
		assertEquals(30.5, new RiftPlayerChapter(story, chapter).completedAt, 0);

		chapter.Audios.add(audio("5", null, "yes"));
		assertEquals(Double.POSITIVE_INFINITY, new RiftPlayerChapter(story, chapter).completedAt, 0);

		assertEquals(Double.POSITIVE_INFINITY, new RiftPlayerChapter(story, new Chapter()).completedAt, 0);
	}

	@Test
	public void timeLineWindowHoldsBothEndsAndCompletesAtTheLastStop() {
		Stories.network(-1);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		Chapter chapter = new Chapter();
		chapter.TextElements.add(text("1", "2"));
		Scene scene = new Scene();
		scene.Type = "2dequirectangular";
		scene.Stop = "2";
		scene.EquirectangularPath = "a.jpg";
		chapter.Scenes.add(scene);
		Story story = new Story();
		story.ResourceRootPath = "/story/";
		TimeLine timeLine = new TimeLine(new RiftPlayerChapter(story, chapter), story, 0,
				new RiftAudioPlayer(activity), activity);
		RiftText text = new RiftText(text("1", "2"));

		assertFalse(timeLine.shouldActivate(text, 0.9));
		assertTrue(timeLine.shouldActivate(text, 1.0));
		assertTrue(timeLine.shouldActivate(text, 2.0));
		assertFalse(timeLine.shouldActivate(text, 2.1));
		text.activate();
		assertFalse(timeLine.shouldActivate(text, 1.5));
		assertFalse(timeLine.shouldDeactivate(text, 1.9));
		assertTrue(timeLine.shouldDeactivate(text, 2.0));

		ShadowMainActivity.calls.clear();
		timeLine.tick(1.5);
		assertFalse(timeLine.isCompleted());
		timeLine.tick(0.5);
		assertTrue(timeLine.isCompleted());
		assertEquals(Arrays.asList("nativeLoadPanoImage(1, /story/a.jpg)", "nativeSetShowBlack(1, false)",
				"nativeSetBillboardedText(1, words|, 0.0, 1.0, 3.0, -1)", "nativeSetShowBlack(1, false)",
				"nativeSetBillboardedText(1, <blank/>|, 0.0, 1.0, 3.0, -1)"), ShadowMainActivity.calls);
	}

	@Test
	public void unzipMakesFoldersAndSkipsEntriesThatLeaveTheDestination() throws Exception {
		File destination = folder.newFolder("ready");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : Arrays.asList("../outside.txt", "../ready-x/sibling.txt", "demo/", "demo/story.rpl",
					"demo/sounds/a.wav")) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8));
			}
		}

		ZipUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), destination);

		assertEquals("demo/story.rpl", new String(Files.readAllBytes(new File(destination, "demo/story.rpl").toPath()),
				StandardCharsets.UTF_8));
		assertTrue(new File(destination, "demo/sounds/a.wav").isFile());
		assertFalse(new File(folder.getRoot(), "outside.txt").exists());
		assertFalse(new File(folder.getRoot(), "ready-x").exists());
	}

	@Test
	public void storyFileWithoutItsRequiredGuidGivesNull() throws Exception {
		File rpl = folder.newFile("story.rpl");
		Files.write(rpl.toPath(), "<document><title>No guid</title><story><chapter/></story></document>"
				.getBytes(StandardCharsets.UTF_8));
		assertNull(RPZUtils.parseXml(rpl.getPath()));
	}
}
