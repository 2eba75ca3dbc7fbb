package com.lanlevik.ThreeSixtyStories;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the player objects for one chapter and works out when the chapter completes.
 */
public class RiftPlayerChapter{
	public static final String TAG = "Chapter";

	boolean isCompleted;
	public double completedAt;
	List<TimeLineObject> allTimeLineObjects = new ArrayList<TimeLineObject>();
	List<RiftAudio> audioList = new ArrayList<RiftAudio>();
	List<RiftScene> sceneList = new ArrayList<RiftScene>();
	List<RiftText> textList = new ArrayList<RiftText>();
	Chapter	chapterData;
	public   	Chapter getDataChapter(){ return this.chapterData; }
	public String endOfChapterText;
	public final Story story;

	/*
	 * CONSTRUCTOR
	 */	
	public RiftPlayerChapter(Story s, Chapter chapter) {
		this.story = s;
		this.chapterData = chapter;

		this.loadContent(chapter.Audios);
		this.loadContent(chapter.Scenes);
		this.loadContent(chapter.TextElements);
		this.allTimeLineObjects.addAll(this.audioList);
		this.allTimeLineObjects.addAll(this.sceneList);
		this.allTimeLineObjects.addAll(this.textList);
		// Must follow all three loads so that every object's stop time is counted.
		this.completedAt = computeCompleteTime(allTimeLineObjects);
	}



	/**
	 * Returns infinity if any audio ends the chapter or no object has a finite stop time.
	 * Otherwise it returns the latest finite stop time: stops 12.0 and 30.5 give 30.5.
	 */
	public double computeCompleteTime(List<TimeLineObject> allTimeLineObjects){
		double completeTime = Double.POSITIVE_INFINITY;
		List<Double> stopTimes = new ArrayList<Double>();
		for (TimeLineObject tlo : allTimeLineObjects) {
			if (tlo.getStopTime() != Double.POSITIVE_INFINITY) {
				stopTimes.add(tlo.getStopTime());
			}
			if (tlo instanceof RiftAudio) {
				RiftAudio ra = (RiftAudio) tlo;
				// An audio that ends the chapter overrides every stop time, even ones already
				// collected.
				if (ra.endsChapter) {
					return Double.POSITIVE_INFINITY;
				}
			}		
		}
		if (!stopTimes.isEmpty()) {
			completeTime = Collections.max(stopTimes);

		}
		return completeTime;
	}
	void loadContent(List<?> contentList) {
		/*
		 * loadContent
		 * 1. Invoked upon chapter creation: the constructor calls this method
		 * three times (Audio, Scene, Text) in that order. 
		 * 2. Takes one argument, the list of chapter content objects, 
		 * 3. Cycles through and creates matching player objects 
		 * along the way. Special handling for Scenes, which create
		 * references to their child audios. 
		 */

		//process each piece of content. 
		for (Object content: contentList) {
			if (content instanceof Audio) {
				//the content is audio, just create the RiftAudio equivalent
				this.audioList.add(
						new RiftAudio(
								(Audio) content, 
								this.story.ResourceRootPath)
						);
			} else if (content instanceof Scene) {
				Scene mscene = (Scene) content;
				//handle the textElements

				for (Text eachText : mscene.TextElements) {
					// Scene texts go straight into the chapter textList, not into the RiftScene.
					this.textList.add(new RiftText(eachText));
				}
				//handle the audio
				ArrayList<RiftAudio> childRAs = new ArrayList<RiftAudio>();
				for (Audio audio : mscene.Audios) {
					childRAs.add(
							new RiftAudio(
									audio,
									this.story.ResourceRootPath)
							);
				}
				// Child audios are shared with riftScene.riftAudios and also count toward the
				// chapter completion time.
				this.audioList.addAll(childRAs);
				boolean lastScene = false;
				// Only a scene that is the final entry of this list is marked last. If a non-scene
				// entry comes after it, no scene is marked.
				if (contentList.indexOf(mscene) == contentList.size() - 1) {
					lastScene = true;
				}
				RiftScene riftScene = new RiftScene(mscene, lastScene, childRAs);
				this.sceneList.add(riftScene);
			} else if (content instanceof Text) {
				//handle text objects. (if not the child of a scene)
				this.textList.add(new RiftText((Text) content));
			}
		}
	}
}
