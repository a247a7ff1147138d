package com.dortaza.weism.data.site;

import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.HeaderRefreshBox;
import com.dortaza.weism.data.basic.Status;

import java.util.List;

/**
 * Friend link item.
 *
 */
public class FriendLinkItem extends SiteIconItem {

	// box flag and box id
	private static final String TAG = FriendLinkItem.class.getSimpleName();

	// header page and real first page numbers, which is always the same
	// it will not be removed or add at border
	public static final int PAGE_REFRESH = 1;
	public static final int PAGE_FIRST = PAGE_REFRESH;

	/**
	 * FriendLink item.
	 *
	 * @param id
	 * @param user
	 * @param title
	 * @param time
	 * @param icon
	 * @param url
	 */
	public FriendLinkItem(String id, String user, String title, long time,
                          String icon, String url) {
		// TAG is passed as the box id, the same id FriendLinkBox uses for itself.
		super(TAG, id, user, title, time, icon, url);
	}

	/**
	 * Makes no request and returns 0.
	 */
	@Override
	protected long fetch(int level) {
		return 0;
	}

	/**
	 * Custom box subclass.
	 *
	 * List all the friend links of the site.
	 *
	 */
	public static class FriendLinkBox extends HeaderRefreshBox<FriendLinkItem> {

		public FriendLinkBox(int current, int min, int max) {
			super(Box.Type.TYPE_FRIEND_LINK, TAG, TAG, current, min, max);
		}

		public FriendLinkBox(int current) {
			super(Box.Type.TYPE_FRIEND_LINK, TAG, TAG, current);
		}

		public FriendLinkBox() {
			// Starts at page 1, which is also the page prepend() reloads.
			this(PAGE_FIRST);
		}

		@Override
		protected long append() {
			// The page is read before the request so the callback appends under the page that was
			// asked for.
			final int page = next();
			return SiteHelper.getInstance().getFriendLinks(page, new SiteHelper.SiteBoxListener() {

				@Override
				public void onGetItemsDone(long seq, Status status,
										   final List<? extends BaseSiteItem> list) {
					if (status == Status.STATUS_OK) {
						append((List<? extends FriendLinkItem>) list, page);
					}
					onAppend(seq, status);
				}
			});
		}

		@Override
		public long prepend() {
			return SiteHelper.getInstance().getFriendLinks(PAGE_REFRESH,
					new SiteHelper.SiteBoxListener() {

						@Override
						public void onGetItemsDone(long seq, Status status,
												   final List<? extends BaseSiteItem> list) {
							if (status == Status.STATUS_OK) {
								prepend((List<? extends FriendLinkItem>) list,
										PAGE_REFRESH);
							}
							onPrepend(seq, status);
						}
					});
		}

		@Override
		public boolean isCompact() {
			return false;
		}

		@Override
		protected int getPageSize() {
			// No list received reaches this size, so a page never counts as full.
			return Integer.MAX_VALUE;
		}

		@Override
		public CharSequence getDisplayLine() {
			return FriendLinkBox.class.getSimpleName();
		}

        @Override
        public int getDisplayIcon(boolean light) {
            return 0;
        }
	};

}
