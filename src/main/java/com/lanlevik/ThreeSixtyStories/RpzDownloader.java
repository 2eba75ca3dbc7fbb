/*
 * Starts a DownloadManager download of a URL into the app's external cache rpz folder, named after
 * the URL's last path part, replacing any file of that name first. The download runs on its own
 * after the constructor returns; dlref keeps its id, and a receiver logs the first completion
 * broadcast.
 */
package com.lanlevik.ThreeSixtyStories;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class RpzDownloader {

    public static final String TAG = "RpzRSSGetter";
    private String downloadCompleteIntentName = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
    private IntentFilter downloadCompleteIntentFilter = new IntentFilter(downloadCompleteIntentName);
    public long dlref;

    public RpzDownloader(final MainActivity mainActivity, String URL) {

        // The receiver only logs, at the first download-complete broadcast, which need not be
        // dlref's, and then unregisters.
        mainActivity.getApplicationContext().registerReceiver(downloadCompleteReceiver, downloadCompleteIntentFilter);
        DownloadManager dlm = (DownloadManager) (mainActivity.getSystemService(Context.DOWNLOAD_SERVICE));
        Uri url = Uri.parse(URL);
        DownloadManager.Request req = new DownloadManager.Request(url);

        String[] fileName = URL.split("/");
        String extractedFileName = fileName[fileName.length-1];
        String filePath = mainActivity.getExternalCacheDir() + "/rpz/";

        if (isFileExists(filePath+extractedFileName)) {
            deleteFile(filePath+extractedFileName);
        }

        // The folder must exist before it becomes the destination; mkdirs just returns false when
        // it already does.
        new File(filePath).mkdirs();
        req.setDestinationUri(Uri.fromFile(new File(filePath + extractedFileName)));
        // The id DownloadManager returns for this request; completion broadcasts carry such ids.
        dlref = dlm.enqueue(req);
    }

    /**
     * Field initializers run before the constructor body, so this receiver exists when it is
     * registered.
     */
    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: rpz done");
            context.unregisterReceiver(this);
        }
    };

    /**
     * Both helpers take an absolute filename, as the cache folder's path is.
     */
    private boolean isFileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    private boolean deleteFile(String filename) {
        File file = new File(filename);
        return file.delete();
    }
}
