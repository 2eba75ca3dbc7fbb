package com.lanlevik.ThreeSixtyStories;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtils {
	/**
	 * Extraction stops at the first IOException and only prints it. Files already written stay on
	 * disk.
	 */
	public static void unzip(InputStream inputStream, File destination) {
		checkDir(destination);
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try {
			zin = new ZipInputStream(inputStream);
			ZipEntry zipEntry;
			while ((zipEntry = zin.getNextEntry()) != null) {
				File zipFile = new File(destination, zipEntry.getName());
				// Skip entries that would resolve outside the destination directory
				if (!zipFile.getCanonicalPath().startsWith(destination.getCanonicalPath() + File.separator)) {
					zin.closeEntry();
					continue;
				}
				if (zipEntry.isDirectory()) {
					checkDir(zipFile);
				} else {
					// An archive need not hold an entry for each folder before the files in it.
					checkDir(zipFile.getParentFile());
					fout = new FileOutputStream(zipFile);
					IOUtils.copy(zin, fout);
					fout.close();
				}
				zin.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			// Non-null here only when an exception interrupted a copy before its close.
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void checkDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		} else if (!dir.isDirectory()) {
			// Thrown, not caught, when the path exists as a file. It can also come from a
			// folder inside the archive.
			throw new IllegalArgumentException("Path is not directory");
		}
	}
}
