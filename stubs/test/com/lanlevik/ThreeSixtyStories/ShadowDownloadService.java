// Stand-in for the device's download service, over Robolectric's DownloadManager shadow, which
// never downloads, gives 0 through getInt for the byte counts, and refuses all but the standard
// public folders. This one fetches each enqueued URI over HTTP or HTTPS (through the JVM's proxy
// settings) in the background, writes the destination file, reports status, byte counts and local
// URI through query, removes a download on request, and broadcasts ACTION_DOWNLOAD_COMPLETE with
// the download's id.
package com.lanlevik.ThreeSixtyStories;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		final long id = super.enqueue(request);
		final ShadowRequest download = Shadow.extract(request);
		download.setStatus(DownloadManager.STATUS_RUNNING);
		download.setTotalSize(-1);
		new Thread(() -> fetch(id, download)).start();
		return id;
	}

	/**
	 * Only drops the record: the fetch thread runs on, writing the file and still sending
	 * ACTION_DOWNLOAD_COMPLETE, whereas a device's remove stops the download and deletes its file.
	 */
	@Implementation
	protected int remove(long... ids) {
		return super.remove(ids);
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		return new CursorWrapper(super.query(query)) {
			@Override
			public int getInt(int columnIndex) {
				if (columnIndex == getColumnIndex(DownloadManager.COLUMN_STATUS)) {
					return super.getInt(columnIndex);
				}
				return (int) getLong(columnIndex);
			}
		};
	}

	/** Runs on its own thread; every change of the download is handed to the main thread. */
	private static void fetch(final long id, final ShadowRequest download) {
		Handler main = new Handler(Looper.getMainLooper());
		int status = DownloadManager.STATUS_SUCCESSFUL;
		try {
			URLConnection connection = new URL(download.getUri().toString()).openConnection();
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(download.getDestination().getPath())) {
				final long total = connection.getContentLengthLong();
				main.post(() -> download.setTotalSize(total));
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					final long soFar = done += n;
					main.post(() -> download.setBytesSoFar(soFar));
				}
			}
		} catch (IOException e) {
			status = DownloadManager.STATUS_FAILED;
		}
		final int finalStatus = status;
		main.post(() -> {
			download.setStatus(finalStatus);
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		});
	}

	/** A device lets an app that targets below 29 download into any folder of external storage. */
	@Implements(DownloadManager.Request.class)
	public static class ShadowDownloadRequest extends ShadowRequest {
		@RealObject
		DownloadManager.Request request;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File folder = new File(Environment.getExternalStorageDirectory(), dirType);
			// The result of mkdirs is ignored, so a folder that can't be made gives no error,
			// unlike the framework, which throws IllegalStateException.
			folder.mkdirs();
			setDestinationFromBase(folder, subPath);
			return request;
		}
	}
}
