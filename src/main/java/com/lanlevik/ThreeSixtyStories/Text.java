/*
 * Timed text element whose XML body becomes Content, with optional placement, color and alignment
 * attributes; missing floats stay 0.
 */
package com.lanlevik.ThreeSixtyStories;

import org.simpleframework.xml.Attribute;

class Text extends TimeLineData
{
   @org.simpleframework.xml.Text
   String Content;
   
   @Attribute(name="distance", required = false)
   float distance;
			
   @Attribute(name="scale", required = false)
   float scale;
			
   @Attribute(name="color", required = false)
   String color;
   
   @Attribute(name="valign", required = false)
   String vAlign;			

}
