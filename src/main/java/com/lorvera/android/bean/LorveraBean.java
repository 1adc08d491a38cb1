package com.lorvera.android.bean;

import java.io.Serializable;

/**
 * LorveraBean.java
 * @description The SDK's ad bean: the fields LorveraBeanParse fills from the
 * ad-server response, passed to the ad activities as a Serializable intent extra.
 */
public class LorveraBean implements Serializable {
	public String id;
	public String width;
	public String height;
	public String campaignType;
	public String img;
	public String html;
	public String videoUrl;
	public String url;
	public String content;
	public String cancel;
	public String confirm;
}
