/*
 * Holds the common fields of an item in a box (box id, item id, user, title, time) and merges them
 * from another copy. Setters report changes to StagingObject: id and title at LEVEL_ID and
 * LEVEL_TITLE through update_, and user and time through updated_. The two merge methods copy only
 * the fields the other item actually carries.
 */
package com.dortaza.weism.data.basic;

public abstract class BaseBoxItem extends StagingObject {
	private static final String TAG = BaseBoxItem.class.getName();
	public static final int LEVEL_ID = 1;
	public static final int LEVEL_TITLE = 2;
	
	private String box;
	private String id;
	private String user;
	private String title;
	private long time;
	
	public BaseBoxItem(String box, String id) {
		init(box, id, null, null, 0);
	}
	
	public BaseBoxItem(String box, String id, String user, String title, long time) {
		init(box, id, user, title, time);
	}
	
	private void init(String box, String id, String user, String title, long time) {
		this.box = box;
		this.id = id;
		this.user = user;
		this.time = time;
		
		// The title is cleared first and set only when one is given, so a null title raises no
		// LEVEL_TITLE update.
		this.title = null;
		setID(id);
		
		if (title != null) {
			setTitle(title);
		}
	}
	
	public String id() {
		return id;
	}
	
	public void setID(String id) {
		this.id = id;
		update_(LEVEL_ID);
	}
	
	public String box() {
		return box;
	}
	
	void setBox(String box) {
		this.box = box;
	}
	
	public String title() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
		update_(LEVEL_TITLE);
	}
	
	public String user() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
		updated_();
	}
	
	public long time() {
		return time;
	}
	
	void setTime(long time) {
		this.time = time;
		updated_();
	}
	
	@Override
	protected void updateUnLeveled(StagingObject uobj) {
		super.updateUnLeveled(uobj);
		// uobj must be a BaseBoxItem, or the cast fails; a null user is never copied over the
		// stored one.
		BaseBoxItem item = (BaseBoxItem)uobj;
		if (item.user != null) {
			this.user = item.user;
		}
		// A time of zero is treated as no time, so it never overwrites a stored time.
		if (item.time != 0) {
			this.time = item.time;
		}
	}
	
	@Override
	protected void updateLeveled(StagingObject uobj) {
		super.updateLeveled(uobj);
		BaseBoxItem item = (BaseBoxItem)uobj;
		if (item.title != null) {
			this.title = item.title;
		}
	}
}
