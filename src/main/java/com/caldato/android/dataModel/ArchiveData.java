/*
 * Holds one archive entry's id, name, image and description as strings, set and read through
 * paired accessors with no parsing or checks; every field stays null until its setter runs.
 */
package com.caldato.android.dataModel;

public class ArchiveData {

	private String _id;
	private String _name;
	private String _image;
	private String _description;

	public ArchiveData()
	{
		
	}

	public String getId() {
		return _id;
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
}
