/*
 * Builds global ids from a box's type and id, and resolves such ids back to boxes by asking the
 * manager that owns each box type.
 */
package com.dortaza.weism.data.basic;

import com.dortaza.weism.data.misc.GotoManager;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.SearchBox;
import com.dortaza.weism.data.user.UserManager;

// Maps global ids ("TYPE:id") to known boxes.
public class GlobalBoxRegistry {

	private static final String DELIMITER = ":";

	public static boolean equals(String globalId, Box box) {
		return globalId.equals(getGlobalId(box));
	}

	public static String getGlobalId(Box box) {
		return getGlobalId(box.type(), box.boxId());
	}

	public static String getGlobalId(Box.Type type, String boxId) {
		// For example, TYPE_POST with id "12" gives "TYPE_POST:12".
		return type.toString() + DELIMITER + boxId;
	}

	public static Box getBox(String globalId) {
		return getBox(globalId, null);
	}

	public static Box getBox(String globalId, String title) {
		Box box = null;
		// Splits only at the first colon, so ids may contain colons ("TYPE_POST:a:b" yields id
		// "a:b"); an id with no colon gives null.
		String[] parts = globalId.split(":", 2);
		if (parts.length == 2) {
			try {
				// An unknown type name makes valueOf throw, and the catch below then leaves null;
				// types with no case here, such as TYPE_SOFTWARE, also give null.
				Box.Type type = Box.Type.valueOf(parts[0]);
				String id = parts[1];
				switch (type) {
				case TYPE_MAIL:
				case TYPE_MSG:
				case TYPE_REFER:
					box = InfoBoxManager.getInstance().findBoxByGlobalId(
							globalId);
					break;
				case TYPE_BOARD:
				case TYPE_HOT_BOARD:
				case TYPE_HOT_ALL:
				case TYPE_FAV:
				case TYPE_BOARD_DIR:
					BoardInfo info = BoardInfoManager.getInstance()
							.getBoardInfo(id);
					box = BoardManager.getInstance().getBoard(info);
					break;
				case TYPE_POST:
					// title is used only for this type.
					Post post = Post.getOrCreatePostFromKey(id, title);
					if (post != null) {
						box = post.getItems();
					}
					break;
				case TYPE_SEARCH_POST:
					box = SearchBox.createFromId(id);
					break;
				case TYPE_USER_POST:
					box = UserManager.getInstance().getBox(id);
					break;
				case TYPE_GOTO:
					box = GotoManager.getInstance().getBox(id);
					break;
				}
			} catch (Exception e) {

			}
		}
		return box;
	}
}
