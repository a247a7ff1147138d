package com.dortaza.weism.data.site;

/**
 * Software item.
 *
 */
public class SoftwareItem extends SiteIconItem {

	/**
	 * SoftwareItem.
	 *
	 * @param box
	 *            the content item belongs box id
	 * @param id
	 *            id, unique within the box
	 * @param user
	 *            user name
	 * @param title
	 *            string
	 * @param time
	 *            timestamp
	 * @param icon
	 *            the icon url link
	 * @param url
	 *            the url link
	 */
	public SoftwareItem(String box, String id, String user, String title,
                        long time, String icon, String url) {
		super(box, id, user, title, time, icon, url);
	}

	/**
	 * Alias to get id info.
	 */
	@Override
	public String version() {
		return id();
	}

	@Override
	protected long fetch(int level) {
		return 0;
	}

}
