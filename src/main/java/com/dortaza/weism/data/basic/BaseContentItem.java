/*
 * Adds to a box item the message body held in an Entity, along with unread, deleted and opened
 * flags, and renders that body for display, quoting and raw editing. Display text comes from the
 * entity's formatted or collapsed content. Quoting builds a header line plus up to three quoted
 * raw lines, and raw content joins all raw lines. Merging from another item copies its flags when
 * they are set and replaces the entity, keeping the old headers if the new entity has none.
 */
package com.dortaza.weism.data.basic;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.content.ContentInterfaces;
import com.dortaza.weism.data.content.Entity;
import com.dortaza.weism.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContentItem extends BaseBoxItem implements
		ContentInterfaces.Referable, ContentInterfaces.Rawable, ContentInterfaces.Displayable {
	public interface ActionListener {
		void onSetReadDone(Status status, BaseContentItem item);
	}

	/**
	 * Continues the levels of BaseBoxItem (1 for id, 2 for title) with the body as level 3.
	 */
	public static final int LEVEL_CONTENT = 3;

	private com.dortaza.weism.data.content.Entity entity;
	/**
	 * These are boxed, and updateUnLeveled copies them from another item only when they are
	 * non-null.
	 */
	private Boolean unread;
	private Boolean deleted;
	private boolean isOpened;

	public BaseContentItem(String box, String id, String user, String title,
			long time) {
		super(box, id, user, title, time);
		unread = false;
		deleted = false;
	}

	public void setEntity(
			com.dortaza.weism.data.content.Entity entity) {
		this.entity = entity;
		update_(LEVEL_CONTENT);
	}

	public com.dortaza.weism.data.content.Entity entity() {
		return entity;
	}

	protected CharSequence outputContent() {
		CharSequence ret = null;
		if (entity != null) {
			ret = entity.getFormatedContent(null);
		}
		return ret;
	}

	protected CharSequence collapseContent() {
		CharSequence ret = null;
		if (entity == null) {
		} else {
			ret = entity.getCollapseContent();
		}
		return ret;
	}

	@Override
	public CharSequence getFormattedContent() {
		return outputContent();
	}

	@Override
	public CharSequence getCollapseContent() {
		// Formatted content is produced first and its result is dropped, so getFormatedContent
		// always runs before the collapsed text is read; keep this order when changing the method.
		outputContent();
		return collapseContent();
	}

	@Override
	public String getFormattedTitle() {
		return title();
	}

	@Override
	public String getContentInRefer() {
		String ret = null;
		if (entity != null && entity.raws != null) {
			List<String> lines = new ArrayList<String>();
			lines.add("");
			// With five raw lines, the result is an empty line, this header naming user(), three
			// lines prefixed ": " and a final dots line, all joined by newlines; with no raw
			// lines, only the first two lines remain.
			lines.add(String.format("【 在 %s 的大作中提到: 】", user()));

			int m = 3;
			m = Math.min(m, entity.raws.length);
			for (int i = 0; i < m; ++i) {
				lines.add(": " + entity.raws[i]);
			}
			if (entity.raws.length > m) {
				lines.add(": ...................");
			}

			ret = StringUtils.join("\n", lines);
		}

		return ret;
	}

	@Override
	public String getTitleInRefer() {
		return App.getCurrentApplication().getString(
				R.string.title_refer_format, title());
	}

	@Override
	public String getRawTitle() {
		return title();
	}

	@Override
	public String getRawContent() {
		String content = null;
		if (entity != null) {
			// Returns null when there is no entity.
			content = StringUtils.join("\n", entity.raws);
		}
		return content;
	}

	public boolean setRead(ActionListener listener) {
		// When already read, this reports STATUS_OK at once without changing state; listener must
		// be non-null on both paths.
		if (!unread) {
			listener.onSetReadDone(Status.STATUS_OK, this);
			return true;
		}

		return doSetRead(listener);
	}

	public boolean doSetRead(ActionListener listener) {
		setUnread(false);
		listener.onSetReadDone(Status.STATUS_OK, this);
		return true;
	}

	public boolean unread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
		updated_();
	}

	public boolean deleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
		updated_();
	}

	public String from() {
		return entity != null ? entity.from : null;
	}

	public String version() {
		return entity != null ? entity.version : null;
	}

	public boolean hasImage() {
		return entity != null && entity.images != null
				&& entity.images.size() > 0;
	}

	public List<com.dortaza.weism.data.content.Image> images() {
		return entity == null ? null : entity.images;
	}

	public boolean hasAttach() {
		return entity != null && entity.attaches != null
				&& entity.attaches.size() > 0;
	}

	public List<com.dortaza.weism.data.content.Attach> attaches() {
		return entity == null ? null : entity.attaches;
	}

	@Override
	protected void updateUnLeveled(StagingObject uobj) {
		super.updateUnLeveled(uobj);
		BaseContentItem item = (BaseContentItem) uobj;
		if (item.deleted != null) {
			deleted = item.deleted;
		}
		if (item.unread != null) {
			unread = item.unread;
		}
	}

	@Override
	protected void updateLeveled(StagingObject uobj) {
		super.updateLeveled(uobj);
		BaseContentItem item = (BaseContentItem) uobj;
		if (item.entity != null) {
			Entity oldEntity = this.entity;
			Entity newEntity = item.entity;
			// The incoming entity object itself receives the old headers, and this item then
			// shares that same object.
			if (oldEntity != null && oldEntity.headers != null) {
				if (newEntity.headers == null) {
					newEntity.headers = oldEntity.headers;
				}
			}
			setEntity(newEntity);
		}
	}

	public boolean isReplyable() {
		return false;
	}

	public boolean isOpened() {
		return isOpened;
	}

	/**
	 * Unlike the other setters, this reports no change, and the merge methods do not copy it.
	 */
	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}
}
