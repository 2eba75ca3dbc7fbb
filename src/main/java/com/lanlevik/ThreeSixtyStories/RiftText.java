/*
 * Wraps a parsed Text element and turns its layout and colour fields into render values, with
 * defaults for unset ones.
 */
package com.lanlevik.ThreeSixtyStories;

public class RiftText extends TimeLineObject {
	public final Text textData;

	public RiftText(Text text) {
		super(text);
		this.textData = text;
	}
	public Text	getTextData() {
		return this.textData;
	}

	public float getOffset()	{
		return (this.textData.vAlign != null
			&&	this.textData.vAlign.equalsIgnoreCase("bottom") ? 0.5f : 0.f);
	}
	/**
	 * A zero scale, like a zero distance below, counts as unset and falls back to 1 (distance 3).
	 */
	public float getScale()	{
		return (this.textData.scale != 0f 
				? this.textData.scale : 1f);
	}
	public float getDistance()	{
		return (this.textData.distance != 0f 
				? this.textData.distance : 3f);
	}
	public long getColor()	{
		long color;
		if (this.textData.color != null) {
			// Reverses the byte pairs of RGB: "123456" becomes "ff563412".
			String rgb = this.textData.color;
			// Needs at least six hex digits with no leading "#", else substring or parseLong
			// throws.
			String bgr = rgb.substring(4, 6) + rgb.substring(2, 4) + rgb.substring(0, 2);
			String abgr = "ff" + bgr;
			
			color = Long.parseLong(abgr, 16);
		} else {
			color = 0xffffffff;
		}
		return color;
	}
	
}
