package com.lanlevik.ThreeSixtyStories;

public class RiftText extends TimeLineObject {
	public final Text textData;

	public RiftText(Text text) {
		super(text);
		this.textData = text;
		// This changes the shared Text, so building two RiftTexts from one Text appends "|" twice.
		this.textData.Content += "|";
	}
	public Text	getTextData() {
		return this.textData;
	}

	public float getOffset()	{
		float offs;
		offs = (this.textData.vAlign != null
			&&	this.textData.vAlign.equalsIgnoreCase("bottom") ? 0.5f : 0.f);
		return offs;
	}
	/**
	 * A value of 0 means unset here: scale falls back to 1 and distance to 3.
	 */
	public float getScale()	{
		float scale;
		scale = (this.textData.scale != 0f 
				? this.textData.scale : 1f);
		return scale;
	}
	public float getDistance()	{
		float distance;
		distance = (this.textData.distance != 0f 
				? this.textData.distance : 3f);
		return distance;
	}
	public long getColor()	{
		long color;
		if (this.textData.color != null) {
			// Reverses single characters, not byte pairs: "123456" becomes "ff654321".
			String bgr =  new StringBuilder(this.textData.color).reverse().toString();
			String abgr = "ff" + bgr;
			
			color = Long.parseLong(abgr, 16);
		} else {
			// This int literal is -1, so color becomes -1L. The parsed branch gives values up to
			// 0xffffffffL.
			color = 0xffffffff;
		}
		return color;
	}
	
}
