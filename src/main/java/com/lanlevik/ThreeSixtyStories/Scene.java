/*
 * Simple XML mapping of one scene: optional inline audio and text children, one or two
 * equirectangular image paths, and a required type attribute.
 */
package com.lanlevik.ThreeSixtyStories;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

class Scene extends TimeLineData {
   @ElementList( entry="audio",inline=true, required=false)
   List<Audio> Audios = new ArrayList<Audio>();

   @ElementList( entry="text", inline=true, required=false)
   List<Text> TextElements = new ArrayList<Text>();

   
   @Element(name="scenefile", required=false)
   String EquirectangularPath;
   
   @Element(name="scenefileleft", required=false)
   String EquirectangularPathLeft;	
    
   @Element(name="scenefileright", required=false)
   String EquirectangularPathRight;

   /**
    * The only required field here; TimeLine compares it without case to choose a mono or stereo
    * panorama.
    */
   @Attribute(name="type")
   String Type;
}
