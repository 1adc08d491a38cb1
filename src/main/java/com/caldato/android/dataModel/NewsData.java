/*
 * Holds two string arrays, news items and links; nothing ties their lengths or indexes together.
 */
package com.caldato.android.dataModel;

public class NewsData {
	private String _news[];
	private String _link[];

	public NewsData()
	{
		
	}
	
	public String[] getNews() {
		return _news;
	}

	public String[] getLink() {
		return _link;
	}
	
	public void setNews(String[] new_news) {
		_news = new_news;
	}

	public void setLink(String[] new_link) {
		_link = new_link;
	}
}
