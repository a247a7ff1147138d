package com.dortaza.weism.data.site;

/**
 * Abstract site item with an icon.
 *
 */
public abstract class SiteIconItem extends BaseSiteItem {

	/**
	 * Icon address, kept apart from url(); the parsers fill it from the "icon" field and url()
	 * from "url".
	 */
	private String icon;

	/**
	 * SiteIconItem.
	 *
	 * @param box the content item belongs box id
	 * @param id id, unique within the box
	 * @param user user name
	 * @param title string
	 * @param time timestamp
	 * @param icon the icon url link
	 * @param url the url link
	 */
	public SiteIconItem(String box, String id, String user, String title,
                        long time, String icon, String url) {
		super(box, id, user, title, time, url);
		this.icon = icon;
	}

	/**
	 * Get icon url link.
	 *
	 * @return url string
	 */
	public String icon() {
		return icon;
	}

}
