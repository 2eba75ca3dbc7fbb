/*
 * Parsed story: inline chapters plus a root path that TimeLine prefixes to scene image paths.
 */
package com.lanlevik.ThreeSixtyStories;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

class Story 
{
   @ElementList(name="chapter", inline=true, required = false)
   List<Chapter> Chapters = new ArrayList<Chapter>();
   
   String ResourceRootPath;
}
