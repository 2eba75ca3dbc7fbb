package com.lanlevik.ThreeSixtyStories;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the story RSS 2.0 feed: each item gives one RpzEntry. Tags it does not know are skipped.
 */
public class StoryRssParser {
	public static final String TAG = "StoryRssParser";
	public static final String META_FILE = "rpz.meta";

	public static class RpzEntry {
		public String id;
		public String title;
		public String link;
		public String thumbnail;

		/**
		 * Writes id, title and link, one a line, into the meta file of folder, which is taken
		 * below the external storage root.
		 */
		public void writeRpzMeta(String folder) {
			File dir = new File(Environment.getExternalStorageDirectory() + folder);
			dir.mkdirs();
			try {
				FileWriter writer = new FileWriter(new File(dir, META_FILE));
				writer.write(id + "\n" + title + "\n" + link + "\n");
				writer.close();
			} catch (IOException e) {
				Log.e(TAG, "writeRpzMeta failed: " + folder, e);
			}
		}
	}

	public List<RpzEntry> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		List<RpzEntry> entries = new ArrayList<RpzEntry>();
		RpzEntry entry = null;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
			String name = parser.getName();
			if (event == XmlPullParser.START_TAG && name.equals("item")) {
				entry = new RpzEntry();
			} else if (event == XmlPullParser.END_TAG && name.equals("item")) {
				entries.add(entry);
				entry = null;
			} else if (event == XmlPullParser.START_TAG && entry != null) {
				if (name.equals("guid")) {
					entry.id = parser.nextText();
				} else if (name.equals("title")) {
					entry.title = parser.nextText();
				} else if (name.equals("link")) {
					entry.link = parser.nextText();
				} else if (name.equals("thumbnail")) {
					entry.thumbnail = parser.nextText();
				} else {
					skip(parser);
				}
			}
		}
		return entries;
	}

	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		int depth = 1;
		while (depth != 0) {
			int event = parser.next();
			if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.START_TAG) {
				depth++;
			}
		}
	}
}
