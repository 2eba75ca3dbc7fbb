/*
 * Maps a root XML element with Simple XML. Guid and title are required, so reading fails without
 * them; author, publisher, publisher URL, summary and the nested story are optional. strict=false
 * lets unknown elements pass without error.
 */
package com.lanlevik.ThreeSixtyStories;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
class Document {

    @Element(name = "author", required = false)
    String Author;

    @Element(name = "guid")
    String Guid;

    @Element(name = "publisher", required = false)
    String Publisher;

    @Element(name = "publisherUrl", required = false)
    String PublisherUrl;

    @Element(name = "summary", required = false)
    String Summary;

    @Element(name = "title")
    String Title;

    @Element(name = "story", required = false)
    Story story;

    Document(){

    }

}
