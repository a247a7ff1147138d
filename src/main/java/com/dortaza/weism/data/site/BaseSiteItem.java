package com.dortaza.weism.data.site;

import com.dortaza.weism.data.basic.BaseContentItem;

/**
 * Abstract SiteItem class.
 *
 */
public abstract class BaseSiteItem extends BaseContentItem {

	/**
	 * Link target of the item, set once in the constructor; the field is private and has no setter
	 * here.
	 */
	private String url;

	/**
	 * SiteItem.
	 *
	 * @param box
	 * @param id
	 * @param user
	 * @param title
	 * @param time
	 * @param url
	 */
	public BaseSiteItem(String box, String id, String user, String title,
                        long time, String url) {
		super(box, id, user, title, time);
		this.url = url;
	}

	/**
	 * Get url link.
	 *
	 * @return url string
	 */
	public String url() {
		return url;
	}

}
