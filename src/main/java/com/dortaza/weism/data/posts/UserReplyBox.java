package com.dortaza.weism.data.posts;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.HeaderRefreshBox;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.smth.SmthHelper;

import java.util.List;

/**
 * User posts box.
 *
 * User's all posts box.
 *
 */
public class UserReplyBox extends HeaderRefreshBox<Reply> {

	public static final String BOX_DELETED = "deleted";
	public static final String BOX_INBOX = "inbox";
	public static final String BOX_OUTBOX = "outbox";

	// header page, which is always the same
	public static final int PAGE_REFRESH = 1;
	public static final int PAGE_FIRST = 1;

	/**
	 * Also the threshold in append(): a page that adds fewer than 20 new posts sets isEnd.
	 */
	private static final int PAGE_SIZE = 20;

	// time of the oldest post already in list
	private long mFirstPostTime = Long.MAX_VALUE;

	/**
	 * Create a user's posts box.
	 *
	 * @param id
	 *            box id
	 * @param name
	 *            box name
	 */
	public UserReplyBox(String id, String name) {
		super(Box.Type.TYPE_USER_POST, id, name, PAGE_REFRESH);
	}

	@Override
	public CharSequence getDisplayLine() {
		return boxId();
	}

	@Override
	public int getDisplayIcon(boolean light) {
		return light ? R.drawable.ic_action_person : R.drawable.ic_action_person_dark ;
	}

    @Override
    public boolean isCompact() {
        return false;
    }

    @Override
	public long append() {
		// next() is read before the request so the callback appends under the same page number
		// that was asked for.
		final int page = next();
		return SmthHelper.getInstance().getUserPosts(boxId(), page,
				new SmthHelper.SmthBoxListener() {

					@Override
					public void onGetItemsDone(long seq, Status status,
							final List<? extends BaseBoxItem> list) {
						if (status == Status.STATUS_OK) {
							// The list is used only on success, but onAppend below runs for every
							// status, failures included.
							append((List<? extends Reply>) list, page);
						}
						onAppend(seq, status);
					}
				});
	}

	@Override
	public long prepend() {
		return SmthHelper.getInstance().getUserPosts(boxId(), PAGE_REFRESH,
				new SmthHelper.SmthBoxListener() {

					@Override
					public void onGetItemsDone(long seq, Status status,
							final List<? extends BaseBoxItem> list) {
						if (status == Status.STATUS_OK) {
							prepend((List<? extends Reply>) list, PAGE_REFRESH);
						}
						onPrepend(seq, status);
					}
				});
	}

	@Override
	public boolean delete(Reply item) {
		return super.delete(item);
	}

	/**
	 * Copy a list to this user's posts box.
	 *
	 * Only posts older than the oldest post already in the box are added,
	 * post order is checked by post time.
	 *
	 * @param list
	 * @param page
	 */
	@Override
	protected void append(List<? extends Reply> list, int page) {
		if (list == null)
			return;

		final int pSize = getPageSize();
		int size = 0;
		for (Reply item : list) {
			// insert in order
			if (item.time() < mFirstPostTime) {
				list().add(item);
				mFirstPostTime = item.time();
				++size;
			}
		}
		// size counts only posts actually added, so repeats from an overlapping page can set isEnd
		// early; only a full page moves the last page on.
		if (size < pSize)
			isEnd = true;
		else {
			isEnd = false;
			setLast(page);
		}
	}

	@Override
	protected int getPageSize() {
		return PAGE_SIZE;
	}

}
