/*
 * Drives a VR story player in which a native renderer, reached through the appPtr handle, calls
 * back into this activity on every frame and on user choices. The activity unpacks .rpz zip
 * packages into the ready-to-play folder, either at startup from the to-unzip folder or after a
 * DownloadManager download, and parses a package's story.rpl into a Story. Each frameFromNative
 * call polls the download, then on the UI thread builds a TimeLine for the selected chapter,
 * replaces it when the chapter index changes and ticks it in 0.1 s steps. clean() drops both the
 * timeline and the story, and the pause and chapter methods act only on whatever timeline exists.
 */
package com.lanlevik.ThreeSixtyStories;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.oculusvr.vrlib.VrActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class MainActivity extends VrActivity
        implements SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener {

    static {
        // Runs once when the class is initialised, so the native methods declared at the end are
        // bound before onCreate first calls them.
        Log.d("RiftPlayer", "LoadLibrary");
        System.loadLibrary("riftplayer");
    }

    /**
     * Both folders are appended to the external storage directory: ready-to-play holds one
     * unpacked subfolder per story, and to-unzip is scanned for .rpz files in onCreate.
     */
    public final String UNZIPPED_FOLDER = "/360Stories/ready-to-play/";
    public final String UNZIP_FOLDER = "/360Stories/to-unzip/";

    /**
     * Handle returned by nativeSetAppInterface in onCreate and passed as the first argument of
     * every native call; it stays 0 until then.
     */
    long appPtr;

    SurfaceTexture uiTexture = null;
    Surface uiSurface = null;

    public static final String TAG = "RiftPlayer";
    boolean newStory = false;
    /**
     * Ensures nativeSetAtEndOfChapter(true, ...) is sent once per chapter; it is reset whenever a
     * new timeline is built.
     */
    boolean atEndOfChapter = false;
    /**
     * Times in the native clock's seconds: lastTime throttles frame work to steps of more than 0.1
     * s, and tenthSecondTime gates tick().
     */
    double tenthSecondTime;
    double oneSecondTime;
    double lastTime;

    public static final String CANVAS_ID  = "Canvas";

    TimeLine currentTimeLine;
    /**
     * Chapter the current timeline was built from; when it differs from chapterIndex, the next
     * frame replaces the timeline.
     */
    int currentChapterIndex;
    /**
     * While true, each frame's showDownloadStatus queries DownloadManager for rpzDownloader's
     * download.
     */
    boolean downloading = false;

    /**
     * Set by downloadRpzFromNative and consumed by the next frameFromNative, which runs clean()
     * before its own story check.
     */
    boolean disposeTimeLineAndStory = false;

    /**
     * Formats as minutes and zero-padded seconds, with minutes not capped at 60; for example
     * 125000 gives m1 = 2 and s1 = 5000 / 1000 = 5, so "2:05", and any negative input gives "---".
     */
    String millisecondTimeString(int milliseconds) {
        if (milliseconds < 0) {
            return "---";
        }
        int m1 = milliseconds / 60000;
        int s1 = (milliseconds - 60000 * m1) / 1000;
        return String.format("%d:%02d", m1, s1);
    }

    /**
     * Reads the DATA column of the first row the content resolver returns for the URI; the finally
     * block closes the cursor even when the lookup throws.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    void loadUiImage(Uri imageUri) {
        Log.v(TAG, "loadUiImage " + imageUri);
        nativeLoadPanoImage(appPtr, getRealPathFromURI(imageUri));
    }

    /**
     * Unpacks the zip into the ready-to-play folder and then deletes the file at the URI's path;
     * if opening or unpacking throws, the exception is logged and the source file is kept.
     */
    void unzip(Uri uriZip) {
        String unzipFolder = Environment.getExternalStorageDirectory() +   UNZIPPED_FOLDER;
        try {
            InputStream in = getContentResolver().openInputStream(uriZip);
            ZipUtils.unzip(in, new File(unzipFolder));
            in.close();
            Log.v(TAG, "unzipped to " + unzipFolder);
            File shortLivedFile = new File(uriZip.getPath());
            shortLivedFile.delete();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "loadRPZ FileNotFoundException: " + uriZip);
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Unpacks like unzip(), then optionally plays and refreshes thumbnails: onCreate passes
     * (false, false) and a finished download passes (false, true).
     */
    void loadRPZ(Uri uriRpz, boolean startPlaying, boolean forceRefresh) {
        Log.v(TAG, "loadRPZ: " + uriRpz);
        String unzipFolder = Environment.getExternalStorageDirectory() +   UNZIPPED_FOLDER;
        try {
            InputStream in = getContentResolver().openInputStream(uriRpz);
            ZipUtils.unzip(in, new File(unzipFolder));
            in.close();
            Log.v(TAG, "unzipped to " + unzipFolder);
            File shortLivedFile = new File(uriRpz.getPath());
            shortLivedFile.delete();
            // Logs whether the source file is gone after delete().
            Log.d(TAG, "FILE DELETED: " +  Boolean.toString(shortLivedFile.exists() == false));

        } catch (FileNotFoundException e) {
            Log.e(TAG, "loadRPZ FileNotFoundException: " + uriRpz);
        } catch (IOException e) {

            e.printStackTrace();
        }
        if (startPlaying) {
            clean();
            // Derives the story folder from the package name, for example "tale.rpz" gives
            // "tale/", so the story is read from ".../ready-to-play/tale/story.rpl".
            String unzippedFilePrefix = uriRpz.getLastPathSegment().replace(".rpz","/");
            unzipFolder += unzippedFilePrefix;
            String xmlFile = unzipFolder + "story.rpl";
            story = RPZUtils.parseXml(xmlFile);
            if (story != null) {
                story.ResourceRootPath = unzipFolder;
            } else {
                // With no parsed story, the native side is switched to its stills views instead.
                nativeActivateStillsViews(appPtr);
            }
        }
        if (forceRefresh) {
            // Asks the native side to rebuild its thumbnails so the newly unpacked story shows up.
            nativeForceThumbnailRefresh(appPtr);
        }
    }

    /**
     * Kept from the last updateConnectedFlags call; downloadRpzFromNative uses wifiConnected
     * without rechecking the network.
     */
    public boolean wifiConnected = false;
    public boolean mobileConnected = false;
    /**
     * One audio player, shared by every TimeLine this activity creates.
     */
    private RiftAudioPlayer rap;
    /**
     * Chapter chosen by next/previousChapter; it wraps within the story's chapter list.
     */
    private int chapterIndex = 0;
    private Story story;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "init : onCreate");
        super.onCreate(savedInstanceState);
        // Must run before any other native call, since every later call needs this handle.
        appPtr = nativeSetAppInterface(this);
        Log.d(TAG, "appPtr:" + appPtr);
        rap = new RiftAudioPlayer(getBaseContext());
        // The loading flag stays on until rssDone() clears it.
        nativeSetIsLoadingRss(appPtr, true);
        rpzRSSGetter = new RpzRSSGetter(this,  RSSURL);
        updateConnectedFlags();
        // Packages left in to-unzip are unpacked without being played or triggering a thumbnail
        // refresh.
        List<Uri> allFiles = RPZUtils.findAllFiles(new File(Environment.getExternalStorageDirectory() + UNZIP_FOLDER), ".rpz");
        for (Uri file : allFiles) {
            loadRPZ(file, false, false);
        }
    }

    private RpzRSSGetter rpzRSSGetter;
    private RpzDownloader rpzDownloader;

    private static final String RSSURL = "https://stories.example/rss/riftss3.xml";

    public void rssDone() {
        Log.d(TAG, "rssDone()");
        // Clears the loading flag set in onCreate and points the native thumbnail view at the
        // ready-to-play folder.
        nativeSetIsLoadingRss(appPtr, false);
        nativeInitPanoThumbnailsView(appPtr, Environment.getExternalStorageDirectory() + UNZIPPED_FOLDER);
    }

    /* called from native code */
    public void setStoryPathFromNative(String storyPath) {
        Log.d(TAG, "setStoryPathFromNative");
        clean();
        // storyPath is a folder name under ready-to-play, for example "tale" gives
        // ".../360Stories/ready-to-play/tale/"; the chapter's timeline is built later, by the next
        // frame that finds a story.
        String absStoryPath = Environment.getExternalStorageDirectory() +   UNZIPPED_FOLDER + storyPath + "/";
        story = RPZUtils.parseXml(absStoryPath + "story.rpl");
        if (story == null) {
            nativeActivateStillsViews(appPtr);
        } else {
            story.ResourceRootPath = absStoryPath;
        }
    }


    /* called from native code */
    public void downloadRpzFromNative(String rpzHref) {
        // Without Wi-Fi nothing is downloaded and the native side shows its no-Wi-Fi notice.
        if (wifiConnected) {
            Log.d(TAG, "loadRpzFromNative: " + rpzHref);
            rpzDownloader = new RpzDownloader(this, rpzHref);
            downloading = true;
            nativeSetInputIsDisabled(appPtr, true);
            nativeSetPauseTimeLine(appPtr, false);
            // Disposal of the old timeline and story is deferred to the start of the next
            // frameFromNative call.
            disposeTimeLineAndStory = true;
            nativeResetPanorama(appPtr);
        } else {
            nativeDisplayNoWifi(appPtr);
        }
    }

    public void updateConnectedFlags() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // With no active network both flags are false; otherwise at most one is true, and other
        // network types leave both false.
        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }
    }

    @Override
    protected void onPause()
    {
        Log.d(TAG, "onOverriddenPause()");
        // Stops the timeline before the activity itself pauses.
        pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onOverriddenResume()");
        // Resumes the native timeline flag and the Java timeline before the activity resumes.
        nativeSetPauseTimeLine(appPtr, false);
        unPause();
        super.onResume();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        nativeFrameAvailable(appPtr);
    }

    /**
     * Returns the last path component, for example "/a/b/tale.rpz" gives "tale.rpz".
     */
    String fileNameFromPathName(String path) {
        File f = new File(path);
        return f.getName();
    }

    public void pause() {
        if (currentTimeLine != null) {
            currentTimeLine.pause();
        }
    }

    public void clean() {
        // chapterIndex is reset to 0 only when a timeline existed, so clearing a story that had no
        // timeline keeps the old index.
        if (currentTimeLine != null) {
            Log.d(TAG, "CLEAN");
            currentTimeLine.stop();
            currentTimeLine = null;
            chapterIndex = 0;
        }
        if (story != null) {
            story = null;
        }
    }

    public void unPause() {
        if (currentTimeLine != null) {
            currentTimeLine.unPause();
        }
    }

    public void togglePause() {
        if (currentTimeLine != null) {
            currentTimeLine.togglePause();
        }
    }

    public void nextChapter() {
        Log.d(TAG, "nextChapter()");
        // Wraps past the end: with 3 chapters, index 2 becomes 3, which exceeds 2, so it returns
        // to 0; with no story it stays 0.
        chapterIndex++;
        if (story == null) {
            chapterIndex = 0;
        } else if (story != null && chapterIndex > (story.Chapters.size() -1)) {
            chapterIndex = 0;
        }
        Log.d(TAG, "AT: " + chapterIndex);
    }

    public void previousChapter() {
        Log.d(TAG, "previousChapter()");
        // Wraps below 0 to the last chapter, for example 0 becomes 2 with 3 chapters; with no
        // story it stays 0.
        chapterIndex--;
        if (chapterIndex < 0 && story == null) {
            chapterIndex = 0;
        } else if (chapterIndex < 0 && story != null) {
            chapterIndex = story.Chapters.size() - 1;

        }
        Log.d(TAG, "AT: " + chapterIndex);
    }

    private void showDownloadStatus() {
        // runOnUiThread takes the Thread only as a Runnable, so run() executes on the UI thread
        // and no new thread is started.
        runOnUiThread(
                new Thread() {
                    public void run() {
                        if (downloading) {
                            DownloadManager.Query q = new DownloadManager.Query();
                            q.setFilterById(rpzDownloader.dlref);
                            final DownloadManager manager = (DownloadManager) MainActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                            Cursor cursor = manager.query(q);
                            // A download removed or cancelled meanwhile has no row left, and counts as failed.
                            boolean found = cursor.moveToFirst();
                            int bytes_downloaded = found ? cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) : 0;
                            int bytes_total = found ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) : -1;

                            int dl_status = found ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
                            // 100L makes the product a long; for example 2,500,000 of 10,000,000
                            // bytes gives 25, and with int arithmetic any count above about 21 MB
                            // would overflow when multiplied by 100.
                            long dl_progress = bytes_downloaded * 100L / bytes_total;
                            if (dl_status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.d(TAG, "Done! Downloaded to: local_uri" );
                                // Cleared first so later frames stop polling; the package is
                                // unpacked with forceRefresh but not played, and loadRPZ deletes
                                // the downloaded file afterwards.
                                downloading = false;
                                String uriString = cursor.getString(cursor
                                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                loadRPZ(Uri.parse(uriString), false, true);
                                nativeShowDownloadingText(appPtr, false, 0);
                                nativeSetInputIsDisabled(appPtr, false);
                                nativeShowThumbnails(appPtr);
                            } else if (dl_status == DownloadManager.STATUS_FAILED) {
                                Log.e(TAG, "RPZ download failed.");
                                // A failure restores input and thumbnails just as a success does,
                                // but only shows a toast.
                                createVrToast("Download failed.");
                                downloading = false;
                                nativeShowDownloadingText(appPtr, false, 0);
                                nativeSetInputIsDisabled(appPtr, false);
                                nativeShowThumbnails(appPtr);
                            } else {
                                // Math.round widens the long to float and returns it as an int for
                                // the native call.
                                int progress = Math.round(dl_progress);
                                nativeShowDownloadingText(appPtr, true, progress);
                            }
                            cursor.close();
                        }
                    }
                });
    }

    /**
     * Called by native code on every frame; the download poll runs even when no story is loaded.
     */
    public void frameFromNative(double absTimeInSeconds) {
        showDownloadStatus();

        if (disposeTimeLineAndStory) {
            clean();
            disposeTimeLineAndStory =false;
        }
        // Throttles the rest to frames more than 0.1 s apart, about every seventh frame at 60 Hz;
        // lastTime starts at 0.
        if ((story == null) || (absTimeInSeconds - lastTime ) <= 0.1) return;
        lastTime = absTimeInSeconds;
        // Copied into a final local so the queued Runnable sees this frame's time.
        final double time = absTimeInSeconds;

        final MainActivity activity = this;
        runOnUiThread(
                new Thread() {
                    public void run() {
                        // The render thread may have cleaned the story since this frame was queued.
                        if (story == null) {
                            return;
                        }
                        // A chapter change stops the old timeline, so the block below builds a new
                        // one in the same run.
                        if (chapterIndex != currentChapterIndex) {
                            if (currentTimeLine != null) {
                                currentTimeLine.stop();
                                currentTimeLine = null;
                            }
                        }
                        if (currentTimeLine == null) {
                            Log.d(TAG, "newStory at index:" + chapterIndex);
                            currentChapterIndex = chapterIndex;
                            newStory = false;
                            atEndOfChapter = false;
                            // Clears the native end-of-chapter state for the new chapter, using a
                            // placeholder text.
                            nativeSetAtEndOfChapter(appPtr, false, "<blank/>|");
                            Chapter chap = story.Chapters.get(chapterIndex);
                            RiftPlayerChapter rpChapter = new RiftPlayerChapter(story, chap);
                            // The new timeline starts at this frame's time and shares the
                            // activity's audio player.
                            currentTimeLine = new TimeLine(rpChapter, story, time, rap, activity);
                           }

                        if (currentTimeLine != null) {
                            // atEndOfChapter keeps the completion call from repeating on every
                            // later frame.
                            if ((currentTimeLine.isCompleted()) && (atEndOfChapter == false)) {
                                Log.d(TAG, "reached end of chapter");
                                atEndOfChapter = true;
                                nativeSetAtEndOfChapter(appPtr, true, currentTimeLine.getEndOfChapterText());
                            }
                        }

                        // Advances by a fixed 0.1 s rather than the real gap; for example time
                        // 12.35 and tenthSecondTime 12.2 still give tick(0.1).
                        if (((time - tenthSecondTime) > 0.1)) {
                            currentTimeLine.tick(0.1);
                            tenthSecondTime = time;
                        }
                    }
                });
    }

    public void isLoading(boolean loading) {
        // Only a change of state has an effect: stopping loading resumes a paused timeline,
        // starting loading pauses a running one, and every other case does nothing.
        if ((loading == false) && (currentTimeLine != null) && currentTimeLine.isPaused()) {
            currentTimeLine.unPauseWithBackrepeatingAudio();
        } else if ((loading == true) && (currentTimeLine != null) && (currentTimeLine.isPaused() == false)) {
            currentTimeLine.pauseWithBackrepeatingAudio();

        }
    }

    /**
     * Returns the handle stored in appPtr; the methods below are bound from the riftplayer library
     * loaded in the static block.
     */
    static public native long nativeSetAppInterface(VrActivity activity);

    static public native void nativeLoadPanoImage(long appPtr, String panoName);
    static public native void nativeLoadPano3DImage(long appPtr, String depthUrl, String leftUrl);
    static public native void nativeLoadRPZ(long appPtr, String panoPath, String caption);
    static public native void nativeFrameAvailable(long appPtr);
    static public native void nativeSetShowBlack(long appPtr, boolean black);
    static public native void nativeOrientScreen(long appPtr);
    /**
     * frameFromNative sends false with a placeholder when a chapter starts, and true with the
     * timeline's end text once it completes.
     */
    static public native void nativeSetAtEndOfChapter(long appPtr, boolean atEndOfChapter, String endOfChapterText);
    static public native void nativeSetBillboardedText(long appPtr, String string, float pitchDegrees, float yawDegrees, float scale, long visible);
    static public native void nativeSetPauseTimeLine(long appPtr, boolean pause);
    static public native void nativeSetInputIsDisabled(long appPtr, boolean disabled);
    static public native void nativeShowDownloadingText(long appPtr, boolean show, int progress);
    static public native void nativeSetIsLoadingRss(long appPtr, boolean loading);
    static public native void nativeInitPanoThumbnailsView(long appPtr, String rpzsDownloadFolder);
    static public native void nativeShowThumbnails(long appPtr);
    static public native void nativeDisplayNoWifi(long appPtr);
    static public native void nativeActivateStillsViews(long appPtr);
    static public native void nativeForceThumbnailRefresh(long appPtr);
    static public native void nativeResetPanorama(long appPtr);

}
