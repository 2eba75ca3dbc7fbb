/*
 * Runtime timed item built from TimeLineData. A missing start becomes 0; a missing stop marks it
 * persisting with an infinite stop time. Text that is not a number makes parseDouble throw. The
 * active flag starts false and is flipped by activate and deactivate as TimeLine's position
 * crosses the bounds.
 */
package com.lanlevik.ThreeSixtyStories;

public abstract class TimeLineObject {
	final public double startTime;
	final public boolean persisting;
	public double stopTime;
	boolean active;

	public TimeLineObject(TimeLineData timeLineData) {
		if (timeLineData.Start != null)
			startTime = Double.parseDouble(timeLineData.Start);
		else
			startTime = 0;

		if (timeLineData.Stop != null) {
			stopTime = Double.parseDouble(timeLineData.Stop);
			persisting = false;
		} else {
			persisting = true; // stuff that persists until the end of its
								// timeline
			stopTime = Double.POSITIVE_INFINITY;
		}
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public double getStartTime() {
		return startTime;
	}

	public double getStopTime() {
		return stopTime;
	}
	public void setStopTime(double stopTime) {
		this.stopTime = stopTime;
	}

	public void activate() {
		setActive(true);
	}

	public void deactivate() {
		setActive(false);
	}
}
