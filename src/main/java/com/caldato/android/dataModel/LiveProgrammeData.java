/*
 * Holds the now-playing list: an isRacing string and an array of Channels, each with an id, the
 * current programme's id and name, a video-stream string and a player image. Nothing here fetches
 * or refreshes it; values stay as last set.
 */
package com.caldato.android.dataModel;

public class LiveProgrammeData {
	public static class Channels {
		private String _id;
		private String _now_playing_programme_id;
		private String _now_playing_programme_name;
		private String _videostream;
		private String _image_player;
		
		/**
		 * Parses the id text on each call; null or non-numeric text gives -1, so callers cannot
		 * tell a missing id from -1.
		 */
		public int getId() {
			int result = -1;
			
			try {
				result = Integer.parseInt(_id);
			}
			catch(Exception ex)
			{
				result = -1;
			}
			
			return result;
		}
		
		public void setId(String id) {
			this._id = id;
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

		public String getVideostream() {
			return _videostream;
		}

		public void setVideostream(String videostream) {
			this._videostream = videostream;
		}
		
		public String getImage_player() {
			return _image_player;
		}

		public void setImage_player(String imageplayer) {
			this._image_player = imageplayer;
		}
	}
	
	private Channels[] _channels;
	/**
	 * Stored and returned as raw text; no boolean parsing happens here.
	 */
	private String isRacing;
	
	public String getIsRacing() {
		return isRacing;
	}

	public void setIsRacing(String isRacing) {
		this.isRacing = isRacing;
	}

	public Channels[] getChannels() {
		return _channels;
	}

	public void setChannels(Channels[] channels) {
		this._channels = channels;
	}
}
