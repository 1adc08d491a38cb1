/*
 * Carries a channel's video-stream flag, now-playing programme id and name, featured image and a
 * status flag, plus a favourite marker that only setMonth can change. The string fields are stored
 * as given; the only logic is setMonth's one-way parse into noFavorite.
 */
package com.caldato.android.dataModel;

/**
 * Channel state holder; noFavorite defaults to true, so a channel counts as having no favorite
 * until setMonth sees a positive number.
 */
public class ChannelData {

	private String _videostream_enable;
	private String _now_playing_programme_id;
	private String _now_playing_programme_name;
	private String _featured_programme_image;
	private boolean noFavorite = true;
	private boolean status;
	
	public ChannelData()
	{
		
	}

	public String getVideostream_enable() {
		return _videostream_enable;
	}

	public void setVideostream_enable(String videostream_enable) {
		this._videostream_enable = videostream_enable;
	}

	public String getNow_playing_programme_id() {
		return _now_playing_programme_id;
	}

	public void setNow_playing_programme_id(String now_playing_programme_id) {
		this._now_playing_programme_id = now_playing_programme_id;
	}

	public String getNow_playing_programme_name() {
		return _now_playing_programme_name;
	}

	public void setNow_playing_programme_name(String now_playing_programme_name) {
		this._now_playing_programme_name = now_playing_programme_name;
	}

	public String getFeatured_programme_image() {
		return _featured_programme_image;
	}

	public void setFeatured_programme_image(String featured_programme_image) {
		this._featured_programme_image = featured_programme_image;
	}

	/**
	 * True means no positive month value was ever set.
	 */
	public boolean getNoFavorite() {
		return noFavorite;
	}
	
	/**
	 * Parses month as an integer and clears noFavorite only when it is above zero, e.g. "3" clears
	 * it, while "0" and "-2" fail the test and "abc" or null throw and are swallowed, changing
	 * nothing. The change is one-way: no call sets noFavorite back to true.
	 */
	public void setMonth(String month) {
		try {
			if (Integer.parseInt(month) > 0)
				noFavorite = false;
		} catch (Exception ex) {
		}
	}
	
	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
