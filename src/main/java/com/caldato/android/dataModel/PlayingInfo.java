/*
 * Mutable playback state in public fields, starting as live with zero ids and index and empty
 * programme name and image.
 */
package com.caldato.android.dataModel;

public class PlayingInfo {
	public String channelName;
	public String audioUrl;
	public boolean isLive = true;
	public int channelID = 0;	
	public String programmeName = "";
	public String programmeImage = "";
	public int programmeId = 0;
	public int playindex=0;
}
