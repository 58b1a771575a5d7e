package com.lanretix.au.android.brandgarden.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Texts shown when no tweets can be read: the ticker line and the news lines.
 */
public class TweetSpare {

	private String ticker;
	/**
	 * This starts as an empty list, so getNews is never null unless setNews(null) is called.
	 */
	private List<String> news = new ArrayList<String>();

	public TweetSpare() {
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public List<String> getNews() {
		return news;
	}

	/**
	 * This replaces the list rather than copying into it, so the caller's list becomes the live
	 * one.
	 */
	public void setNews(List<String> news) {
		this.news = news;
	}
}
