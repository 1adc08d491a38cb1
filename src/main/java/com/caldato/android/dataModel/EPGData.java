/*
 * Models a programme guide for one channel: a channel id, a date, an array of date strings and an
 * array of Programmes, each with id, start and end times, name, image and description. Programmes
 * stores its id as text but hands it out as an int, and its time setters carry Jackson annotations
 * so the keys start_time and end_time reach them.
 */
package com.caldato.android.dataModel;

import org.codehaus.jackson.annotate.JsonProperty;

public class EPGData {
	public static class Programmes {
		private String _id;
		private String _start_time;
		private String _end_time;
		private String _name;
		private String _image;
		private String _description;
		
		/**
		 * Converts the stored id text on each call; null or non-numeric text yields -1, so -1
		 * stands both for a missing id and for a literal id of -1.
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
		
		public String getName() {
			return _name;
		}

		public void setName(String name) {
			this._name = name;
		}

		public String getImage() {
			return _image;
		}

		public void setImage(String image) {
			this._image = image;
		}

		public String getDescription() {
			return _description;
		}

		public void setDescription(String description) {
			this._description = description;
		}

		public String getStart_Time() {
			return _start_time;
		}
		
		@JsonProperty("start_time")
		public void setStart_Time(String start_time) {
			this._start_time = start_time;
		}
		
		public String getEnd_Time() {
			return _end_time; 
		}
		
		@JsonProperty("end_time")
		public void setEnd_Time(String end_time) {
			this._end_time = end_time;
		}
	}
	
	private String _channel_id;
	private String _date;
	private Programmes[] _programmes;
	private String _epgDate[];
	
	public String getChannel_id() {
		return _channel_id;
	}

	public void setChannel_id(String channel_id) {
		this._channel_id = channel_id;
	}

	public String getDate() {
		return _date;
	}

	public void setDate(String date) {
		this._date = date;
	}

	public String[] getEpgDate() {
		return _epgDate;
	}

	public void setEpgDate(String[] epgDate) {
		this._epgDate = epgDate;
	}

	public Programmes[] getProgrammes() {
		return _programmes;
	}

	public void setProgrammes(Programmes[] programmes) {
		this._programmes = programmes;
	}
}
