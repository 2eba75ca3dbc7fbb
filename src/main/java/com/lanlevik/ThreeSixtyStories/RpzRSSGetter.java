package com.lanlevik.ThreeSixtyStories;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import com.lanlevik.ThreeSixtyStories.StoryRssParser.RpzEntry;

/**
 * Fetches the story RSS feed, then downloads one thumbnail per entry through the system
 * DownloadManager. It calls mainActivity.rssDone() once the feed fails or all thumbnails have
 * finished.
 */
public class RpzRSSGetter {
	public static final String TAG = "RpzRSSGetter";
	public static final String DOWNLOAD_FOLDER="/360Stories/available-for-download/";
	public List<RpzEntry> rpzEntries;
	private MainActivity mainActivity;
	private String downloadCompleteIntentName = DownloadManager.ACTION_DOWNLOAD_COMPLETE;
	private IntentFilter downloadCompleteIntentFilter = new IntentFilter(downloadCompleteIntentName);	
	/**
	 * Starts at entries-1 because the receiver tests for zero before it decrements. With 3 entries
	 * the count goes 2, 1, 0, and rssDone fires on the third completion.
	 */
	private int pendingDownloads;
	/** Ids of the thumbnails queued, so that other downloads don't count. */
	private List<Long> thumbnailDownloads = new ArrayList<Long>();
	public MainActivity activity;

	  public RpzRSSGetter(MainActivity context, String url) {
		Log.d(TAG, "RpzRSSGetter: "+url);
	    this.mainActivity = context;
	    downloadRpzEntries(url);
	    // The receiver is held by the application context until the last thumbnail is done, so it
	    // can outlive the activity that created this getter.
	    context.getApplicationContext().registerReceiver(downloadCompleteReceiver, downloadCompleteIntentFilter);
	  }
	  
	  public List<RpzEntry> getRpzEntries() {
	    return this.rpzEntries;
	  }

	  public void setRpzEntries(List<RpzEntry> entries) {
	  	Log.d(TAG,entries.toString());
			rpzEntries = entries;
			downloadThumbnails(rpzEntries);
		}
	  
	/**
	  * Uses AsyncTask to download the xml feed.
	  *
	  * URL must link to a valid XML webseite.
	  */
	  private void downloadRpzEntries(String url) {
  		// Refreshes the wifi/mobile flags so the check below uses the current connection state.
  		mainActivity.updateConnectedFlags();
  		// Only attempt download if we are   internet connected
	    if (mainActivity.wifiConnected || mainActivity.mobileConnected) {
	      new DownloadXmlTask().execute(url);
	    } else {
	        Log.d("rssrpzgetter","No internet connection -> no downloads");
		 	// Without a connection nothing is queued, so the activity is released here instead of
		 	// by the receiver.
		 	mainActivity.rssDone();
	    }
	  }
	  
	  private void downloadThumbnails(List<RpzEntry> rpzEntries) {
	  	// Skipped entries also decrement this count, so the receiver's total still matches the
	  	// number of thumbnails actually queued.
	  	pendingDownloads = rpzEntries.size()-1;
	    for (RpzEntry rpzEntry : rpzEntries) {
	    	Log.d(TAG, "DOWNLOADING: " + rpzEntry.id);
	    	Log.d(TAG, "DOWNLOADING: " + rpzEntry.title);
	    	Log.d(TAG, "DOWNLOADING: " + rpzEntry.thumbnail);
			DownloadManager dlm = (DownloadManager) mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
			
			Uri uri=Uri.parse(rpzEntry.thumbnail);
			
			DownloadManager.Request req=new DownloadManager.Request(uri);
			
			// Only spaces in the title are replaced. A title "My Story" gives
			// "/360Stories/available-for-download/My-Story/".
			String storyFolder=DOWNLOAD_FOLDER+rpzEntry.title.replace(" ", "-")+"/";
			
			// Titles containing path parts such as ".." can resolve outside the download folder.
			// Those entries get no thumbnail and no meta file.
			if(!isInDownloadFolder(storyFolder)) {
				Log.d(TAG, "Skipping entry outside download folder: " + rpzEntry.title);
				pendingDownloads--;
				continue;
			}
			
			// Deletes any earlier thumbnail first, so the new download takes the same name.
			if(isFileExists(storyFolder+"thumb.jpg")) {
				deleteFile(storyFolder+"thumb.jpg");
			}
			req.setDestinationInExternalPublicDir(storyFolder,"thumb.jpg");
			rpzEntry.writeRpzMeta(storyFolder);
			thumbnailDownloads.add(dlm.enqueue(req));
		}
	  	// With nothing queued no download completes, so the activity is released here.
	  	if (pendingDownloads < 0) {
	  		mainActivity.rssDone();
	  	}
	  }
	  
	  private boolean isInDownloadFolder(String folder) {
		  File sdcard = Environment.getExternalStorageDirectory();
		  try {
			  // Both paths are canonicalised so ".." and symlinks are resolved before they are
			  // compared.
			  String base = new File(sdcard.getAbsolutePath()+DOWNLOAD_FOLDER).getCanonicalPath();
			  String target = new File(sdcard.getAbsolutePath()+folder).getCanonicalPath();
			  // Appending the separator keeps a sibling such as "available-for-download-x" from
			  // passing the prefix test.
			  return target.equals(base) || target.startsWith(base + File.separator);
		  } catch (IOException e) {
			  // A path that cannot be resolved counts as outside the folder.
			  return false;
		  }
	  }
	  
	  private boolean isFileExists(String filename) {
		  File sdcard = Environment.getExternalStorageDirectory();
		  File file = new File(sdcard.getAbsolutePath()+filename);
		  return file.exists();
	  }
	  
	  private boolean deleteFile(String filename) {
		  File sdcard = Environment.getExternalStorageDirectory();
		  File file = new File(sdcard.getAbsolutePath()+filename);
		  return file.delete();
	  }
	  
	  /**
	   * The caller owns the returned stream and must close it. Timeouts are 15 s to connect and 10
	   * s between reads.
	   */
	  private InputStream downloadUrl(String urlString) throws IOException {
	    URL url = new URL(urlString);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setReadTimeout(10000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("GET");
	    conn.setDoInput(true);
	    // Starts the query
	    conn.connect();
	    InputStream stream = conn.getInputStream();
	    return stream;
	  }
	  
	  // Downloads the XML feed, parses it and returns its entries.
	  private List<RpzEntry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
	    InputStream stream = null;
	    // Instantiate the parser
	    StoryRssParser storyRssParser = new StoryRssParser();
	    List<RpzEntry> entries = null;
	    // Makes sure that the InputStream is closed after the app is
	    // finished using it.
	    try {
	      stream = downloadUrl(urlString);        
	      entries = storyRssParser.parse(stream);
	    } finally {
	      // The stream is closed even when parsing throws. The exception still reaches
	      // doInBackground.
	      if (stream != null) {
	        stream.close();
	      } 
	    }   
	    return entries;
	  }
	  
	  // Implementation of AsyncTask used to download XML feed.
	  public class DownloadXmlTask extends AsyncTask<String, Void, List<RpzEntry>> {
		  @Override
	    protected List<RpzEntry> doInBackground(String... urls) {
	      // Stays null when download or parsing fails. onPostExecute treats null as failure.
	      List<RpzEntry> elements=null;
		try {
	        return loadXmlFromNetwork(urls[0]);
	      } catch (IOException e) {
	    	  Log.d(TAG, e.getMessage());
	    	  e.printStackTrace();
	      } catch (XmlPullParserException e) {
	        e.printStackTrace();
	        Log.d(TAG, e.getMessage());
	      } 
		return elements;
	    }
	  
	    @Override
	    protected void onPostExecute(List<RpzEntry> result) {
			Log.d(TAG, "DownloadXmlTask: onPostExecute");
	      // On success, rssDone is left to the download receiver once the thumbnails finish.
	      if(result!=null){
	    	  setRpzEntries(result);
		  } else {
			Log.d(TAG,"RSS download failed");
			mainActivity.rssDone();
		}
	    }
	  }


	  private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
					// counts finished thumbnail downloads from the android download manager
					// and reports to the activity once all thumbnails are done
					public void onReceive(Context context, Intent intent) {
						if (!thumbnailDownloads.remove(Long.valueOf(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)))) {
							return;
						}
						Log.d(TAG, "onReceive thumb: " + pendingDownloads);
						if (pendingDownloads == 0) {
							mainActivity.rssDone();
							context.unregisterReceiver(this);
						}
						pendingDownloads--;
					}
				};		  
	}
