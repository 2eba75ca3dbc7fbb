/*
 * Wraps a parsed Audio element as a timeline item with its path and Uri resolved against the
 * story's resource root.
 */
package com.lanlevik.ThreeSixtyStories;

import android.net.Uri;

public class RiftAudio extends TimeLineObject {
	public final	Audio	audioData;
	public 	    	Boolean	isPaused = false;
	public final	Boolean endsChapter;
	public final	Boolean repeating;
	public final	String	audioId;
	public final	String	path;
	public Uri				getUri()			{ return uri; }
	public final	Uri		uri;
	public String			getPath()			{ return path; }
	public String			getAudioId()		{ return audioId; } 
	
	public RiftAudio(Audio audio, String rootPath) {
		super(audio);
		this.audioData = audio;
		//relPath = rootpath + path => absPath
		this.audioId = this.generateId();
		// Plain concatenation, so rootPath needs its trailing separator.
		this.path = rootPath + this.audioData.Href;
		this.uri = Uri.parse(path);
		this.endsChapter = (audio.EndsChapter != null && audio.EndsChapter.equalsIgnoreCase("yes"));
		// Any Repeat value, even "no", sets repeating.
		this.repeating = (audio.Repeat != null);
	}
	
	/*
	 * GENERATE ID
	 * assigns the RA an ID
	 * 
	 * audioURI + --
	 * - startTime + "-"
	 * - stopTime
	 */
	String generateId() {
		return "" + this.audioData.Href + "--" + Double.toString(this.startTime) + "-" + Double.toString(this.stopTime);
	}
	
	
}
