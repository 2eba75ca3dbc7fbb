package com.lanlevik.ThreeSixtyStories;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class RPZUtils {
	private final static String TAG = "RPZUtils";

	public static Story parseXml(String path) {
		Serializer serial = new Persister();
		File file = new File(path);
		Story story = null;
		Document doc = null;
		try {
			// Any exception, including a null story or chapter list hit by the log below, makes
			// the method return null.
			doc = serial.read(Document.class, file);
			Log.i(TAG, "Objects in story: " + doc.story.Chapters.size());
			story = doc.story;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "XML Parse error", e);
		}
		return story;
	}

	public static List<Uri> findAllFiles(File directory, String pattern) {
		Log.d(TAG, "findAllRPZ in: ");
		Log.d(TAG, directory.toString());
		List<Uri> uris = new ArrayList<Uri>();

		// Listed before the existence check, so a missing folder is created but yields an empty
		// list; subfolders are not searched.
		File[] listFile = directory.listFiles();
		if (!directory.exists()) {
			directory.mkdir();
		}

		if (listFile != null) {
			for (int i = 0; i < listFile.length; i++) {

				if (!listFile[i].isDirectory()) {
					if (listFile[i].getName().endsWith(pattern)) {
						Log.d(TAG, "file: " + listFile[i].getAbsolutePath());
						uris.add(Uri.parse("file://" + listFile[i].getAbsolutePath()));
					}
				}

			}
		}
		Log.d(TAG, "found uris: " + uris.size());
		return uris;
	}
}
