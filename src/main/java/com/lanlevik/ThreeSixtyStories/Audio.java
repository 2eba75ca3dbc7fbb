/*
 * Adds three optional string attributes, href, repeat and endschapter, which Simple XML reads onto
 * the timeline data of an audio entry.
 */
package com.lanlevik.ThreeSixtyStories;

import org.simpleframework.xml.Attribute;

class Audio extends TimeLineData {

    @Attribute(name = "href", required = false)
    String Href;

    @Attribute(name = "repeat", required = false)
    String Repeat;

    @Attribute(name = "endschapter", required = false)
    String EndsChapter;

    Audio(){

    }

}
