/*
 * Holds a member's username, user id, a message and a success flag. success starts true, so a new
 * instance reports success until setSuccess(false) is called.
 */
package com.caldato.android.dataModel;

public class MemberData {

	private String username;
	private String userid;
	private String message;
	private boolean success = true;
	
	public MemberData()
	{
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String _username) {
		this.username = _username;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String _userid) {
		this.userid = _userid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String _message) {
		this.message = _message;
	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean _success) {
		this.success = _success;
	}

}
