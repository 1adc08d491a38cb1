package com.lorvera.android.tools;

/**
 * LorveraGATrackerObject.java
 * @description The SDK's analytics event queued by LorveraGATracker.
 */
public class LorveraGATrackerObject {
	private String category;
	private String action;
	private String label;

	public LorveraGATrackerObject(String category, String action, String label) {
		this.category = category;
		this.action = action;
		this.label = label;
	}

	public String getCategory() {
		return this.category;
	}

	public String getAction() {
		return this.action;
	}

	public String getLabel() {
		return this.label;
	}
}
