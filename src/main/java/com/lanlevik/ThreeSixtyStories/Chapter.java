/*
 * Holds one chapter as read by Simple XML: an optional title and end-of-chapter text, plus audio,
 * scene and text entries that sit directly inside the chapter element with no wrapper element. The
 * three lists start out empty rather than null.
 */
package com.lanlevik.ThreeSixtyStories;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

class Chapter {

    @Element(name = "endtext", required = false)
    String EndOfChapterText;

    @Element(name = "title", required = false)
    String Title;

    @ElementList(entry = "audio", inline = true, required = false)
    List<Audio> Audios = new ArrayList<Audio>();

    @ElementList(entry = "scene", inline = true, required = false)
    List<Scene> Scenes = new ArrayList<Scene>();

    @ElementList(entry = "text", inline = true, required = false)
    List<Text> TextElements = new ArrayList<Text>();

    Chapter() {

    }
}
