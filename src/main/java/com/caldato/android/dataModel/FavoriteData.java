/*
 * Holds an array of favourite entries, each naming a channel, a programme id and name, and a
 * numeric channel id.
 */
package com.caldato.android.dataModel;

public class FavoriteData {
	public static class Data {
		private String _channel;
		private String _programme_id;
		private String _name;
		/**
		 * Unlike the text ids beside it this is an int, and it reads 0 until setChannel_id is
		 * called.
		 */
		private int	_channel_id;
				
		public String getChannel() {
			return _channel;
		}

		public void setChannel(String channel) {
			this._channel = channel;
		}
		
		public String getProgramme_id() {
			return _programme_id;
		}

		public void setProgramme_id(String programme_id) {
			this._programme_id = programme_id;
		}
		

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			this._name = name;
		}
		
		public int getChannel_id() {
			return _channel_id;
		}

		public void setChannel_id(int channel_id) {
			this._channel_id = channel_id;
		}
	}
	
	private Data[] _data;

	public Data[] getData() {
		return _data;
	}

	public void setData(Data[] data) {
		this._data = data;
	}
}
