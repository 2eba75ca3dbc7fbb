/*
 * Optional start and stop times, kept as text until TimeLineObject parses them.
 */
package com.lanlevik.ThreeSixtyStories;

import org.simpleframework.xml.Attribute;

abstract class TimeLineData
{
   @Attribute(name="start", required=false)
   String Start;

   @Attribute(name="stop", required=false)
   String Stop;
}
