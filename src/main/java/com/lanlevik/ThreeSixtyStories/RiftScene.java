/*
 * Pairs a parsed Scene with the RiftAudio objects built from its audios, plus whether it is last
 * in its chapter's content list.
 */
package com.lanlevik.ThreeSixtyStories;

import java.util.ArrayList;

public class RiftScene extends TimeLineObject {
	public final ArrayList<RiftAudio> riftAudios ;

	public final	Scene sceneData;
	public final 	boolean isLastSceneInChapter;
	public Scene getSceneData() { return this.sceneData; }

	public RiftScene(Scene s, boolean last, ArrayList<RiftAudio> ras) {
		super(s);
		this.sceneData = s;
		this.isLastSceneInChapter = last;
		this.riftAudios = ras;
	}
}
