package com.caldato.android.dataModel;

/**
 * ROS box response: ts identifies the picture and is sent back with the next request; base64 holds
 * the encoded image, empty when there is nothing new.
 */
public class RosData {

	private int ts;
	private String base64;

	public RosData()
	{
	}

	public int getTs() {
		return ts;
	}

	public void setTs(int _ts) {
		this.ts = _ts;
	}

	public String getBase64() {
		return base64;
	}

	public void setBase64(String _base64) {
		this.base64 = _base64;
	}
}
