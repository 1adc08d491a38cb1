/*
 * Describes one programme: numeric channel and programme ids, name, description, schedule, images,
 * a dj, a link and an array of Archives, each with a date, an image and a file list. Jackson
 * annotations fix the JSON key names schedule and files on their getters; the rest rely on bean
 * naming, under which getDJ and setDJ pair up as one property.
 */
package com.caldato.android.dataModel;

import org.codehaus.jackson.annotate.JsonProperty;

public class ProgrammeData {
	public static class Archives {
		private String _date;
		private String _image;
		private String[] _file;

		public String getDate() {
			return _date;
		}
		public void setImage(String new_image) {
			_image = new_image;
		}
		public String getImage() {
			return _image;
		}
		public void setDate(String new_date) {
			_date = new_date;
		}
		
		/**
		 * Binds the key files to the _file array; setFiles derives the same property name, so
		 * reads and writes go through one property.
		 */
		@JsonProperty("files")
		public String[] getFiles() {
			return _file;
		}
		
		public void setFiles(String[] new_file) {
			_file = new_file;
		}
	}
	
	/**
	 * Ids are ints here, so they default to 0 when unset rather than being parsed from text as the
	 * other models do.
	 */
	private int _channel_id;
	private int _id;
	private String _name;
	private String _description;
	private String _schedule;
	private String _image;
	private String _dj;
	private String _link;
	private String _image_square;
	private Archives[] _archives;

	public ProgrammeData()
	{
		
	}
	
	public int getChannel_id() {
		return _channel_id;
	}
	
	public void setChannel_id(int channel_id) {
		_channel_id = channel_id;
	}
	
	public int getId() {
		return _id;
	}
	
	public void setId(int programme_id) {
		_id = programme_id;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public String getDescription() {
		return _description;
	}
	
	public void setDescription(String description) {
		_description = description;
	}
	
	@JsonProperty("schedule")
	public String getSchedule() {
		return _schedule;
	}
	
	public void setSchedule(String schedule) {
		_schedule = schedule;
	}

	public String getImage() {
		return _image;
	}

	public void setImage(String image) {
		_image = image;
	}
	
	public String getImage_square() {
		return _image_square;
	}

	public void setImage_square(String image_square) {
		_image_square = image_square;
	}
	
	public String getDJ() {
		return _dj;
	}
	
	public void setDJ(String dj) {
		_dj = dj;
	}
	
	public String getLink() {
		return _link;
	}
	
	public void setLink(String link) {
		_link = link;
	}
	
	public Archives[] getArchives() {
		return _archives;
	}
	
	public void setArchives(Archives[] archives) {
		_archives = archives;
	}
}
