/*
 * Given a url ending in page=10 and setNextPage(5, 12, 60, 10), the next-page url differs only in
 * its page, which becomes page=11.
 */
package com.belvenix.mobile.zs.ntclient.model.news;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NextPageInfoTest {

	@Test
	public void pageTenIsFollowedByPageEleven() {
		NextPageInfo next = new NextPageInfo("http://api.example/?json=get_category_posts&id=12&page=10");
		next.setNextPage(5, 12, 60, 10);
		assertEquals("http://api.example/?json=get_category_posts&id=12&page=11", next.getNextPage());
	}
}
