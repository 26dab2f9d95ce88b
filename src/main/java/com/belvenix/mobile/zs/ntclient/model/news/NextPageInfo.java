package com.belvenix.mobile.zs.ntclient.model.news;

public class NextPageInfo {
	private String mNextPage;
	
	public NextPageInfo(String current) {
		mNextPage = current;
	}
	
	/**
	 * Only page and num are read. Once page reaches num, the next page becomes the empty string.
	 */
	public void setNextPage(int perpage, int num, int count, int page) {
		if (page < num) {
			// Drops the current page number from the end of the URL and appends page + 1. For
			// example, "...page=10" with page 10 becomes "...page=11".
			mNextPage = mNextPage.substring(0, mNextPage.length() - String.valueOf(page).length()) + (page + 1);
		} else {
			mNextPage = "";
		}
	}
	
	public String getNextPage() {
		return mNextPage;
	}
	
}
