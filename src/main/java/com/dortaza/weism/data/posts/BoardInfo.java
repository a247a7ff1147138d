/*
 * Describes one node in the board tree: a board, a hot entry, a directory or a favorite, together
 * with its children, ops, last post, counts and xpath. A favorite's board name is stored with a
 * prefix, the current user's id and ":", and getRealBoard strips it again. update merges a newer
 * copy into this one, and the children and ops lists are owned here and refilled by copying.
 * Static helpers give comparators for each sort order and the lowercase lookup key, and
 * getXPathFromServer fetches and caches the xpath.
 */
package com.dortaza.weism.data.posts;

import android.text.TextUtils;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BoardInfo extends BaseBoxItem {
	public static final String ROOT_FAVORITES = "_FAVORITES_";
	static final public String ROOT_ALL = "_ALL_";
	static final public String ROOT_CATEGORIES = "_CATEGORIES_";
	/**
	 * Board name of the root favorites node; as a favorite it is stored with the current user's
	 * prefix.
	 */
	public static final String ROOT_FAV_NAME = "0";
	public static final int ORDER_SYSTEM = 0;
	public static final int ORDER_ENGLISH = 1;
	public static final int ORDER_CHINESE = 2;
	public static final int ORDER_MAX = 3;
	
	public static final int LEVEL_CONTENT = 3;

	public enum Type {
		TYPE_BOARD,
		TYPE_HOT,
		TYPE_DIR,
		TYPE_FAV,
		TYPE_HOT_ALL,
	}

	public String board;
	public String cnName;
	public Type type;
	public int curChild;

	public boolean collapsed(){
		return mCollapsed;
	}

	/**
	 * Nodes start out collapsed.
	 */
	private boolean mCollapsed = true;

	List<BoardInfo> children;
	List<String> ops;

	private static final String FAV_DELIMITER = ":";

	private Post mLastPost;

	/**
	 * Null means "not known yet"; update copies these only when the newer copy has a value.
	 */
	private Integer mOnlines;
	private Integer mTodayPosts;
	private String mXPath;
	/**
	 * The type string must match an enum constant name exactly, or Type.valueOf throws
	 * IllegalArgumentException. The board is kept as given, even for TYPE_FAV, unlike the
	 * constructor below.
	 */
	public BoardInfo(String board, String cnName, String type) {
		super(board, board, null, cnName, 0);
		init(board, cnName, Type.valueOf(type));
	}

	public BoardInfo(String board, String cnName, Type type) {
		super(board, board, null, cnName, 0);
		// For a favorite, the board becomes "<userId>:<board>"; for example, "Tech" for user "u1"
		// gives "u1:Tech". A current user is required. init calls setID, so the id also takes the
		// prefixed name.
		init(type == Type.TYPE_FAV ? getFavName(board) : board, cnName, type);
	}

	@Override
	protected long fetch(int level) {
		return 0;
	}

	public static BoardInfo getRootFavBoardInfo(){
		BoardInfo bi = new BoardInfo(ROOT_FAV_NAME, App.getCurrentApplication().getString(
				R.string.my_favorites), Type.TYPE_FAV);
		// The root is looked up under its prefixed name. The first call registers the new node
		// with BoardInfoManager, and later calls return the registered one.
		BoardInfo root = BoardInfoManager.getInstance().getBoardInfo(bi.board);
		if (root == null) {
			BoardInfoManager.getInstance().updateBoardInfo(bi.board, bi);
		} else {
			bi = root;
		}
		return bi;
	}
	
	private void init(String board, String cnName, Type type) {
		this.type = type;
		this.board = board;
		this.setID(this.board);
		this.cnName = cnName;
		this.children = new ArrayList<>();
		this.ops = new ArrayList<>();
		curChild = 0;
	}

	private String getFavName(String realName) {
		return String.format("%s%s%s", UserManager.getInstance().getCurrentUser().id(),
				FAV_DELIMITER, realName);
	}

	public String getRealBoard() {
		String realBoard = board;
		if (type == Type.TYPE_FAV) {
			// The prefix is stripped only when the split yields exactly two parts: "u1:Tech" gives
			// "Tech". A name with no colon, or with more than one, is returned whole.
			String[] segs = board.split(FAV_DELIMITER);
			if (segs.length == 2) {
				realBoard = segs[1];
			}
		}
		return realBoard;
	}

	@Override
	public String toString() {
		switch (type) {
		case TYPE_DIR:
			return "[目录]" + board + " " + cnName;
		case TYPE_FAV:
			return "[收藏]" + getRealBoard() + " " + cnName;
		case TYPE_HOT:
			return "[热门]" + cnName;
		case TYPE_BOARD:
		case TYPE_HOT_ALL:
		default:
			return board + " " + cnName;
		}
	}

	public String getSimpleName() {
		boolean english = App.preferences().getUseEnglishName();
		switch (type) {
		case TYPE_FAV:
			return getRealBoard() + " " + cnName;
		case TYPE_HOT:
			return cnName;
		case TYPE_DIR:
		case TYPE_BOARD:
		default:
			// The English board name is shown when the preference asks for it and the name is
			// longer than one character, or whenever cnName is empty; otherwise cnName is shown.
			// For example, board "0" with cnName "Root" shows "Root" even in English mode.
			return (board.length() != 1 && english) || TextUtils.isEmpty(cnName) ? board : cnName;
		}
	}

	public void update(final BoardInfo _new) {
		// Nothing is merged when _new equals this. Empty children or ops in _new keep the current
		// lists, and a null last post, null counts or null values leave those fields unchanged.
		if (!_new.equals(this)) {
			this.board = _new.board;
			this.cnName = _new.cnName;
			this.type = _new.type;

			if (_new.getChildren().size() > 0) {
				setChildren(_new.getChildren());
			}
			if (_new.getOPs().size() > 0) {
				updateOps(_new.getOPs());
			}

			Post newLast = _new.getLastPost();
			if (newLast != null) {
				if (mLastPost == newLast) {
					mLastPost.update(newLast);
				} else {
					mLastPost = newLast;
				}
			}

			if (_new.onlines() != null) {
				mOnlines = _new.onlines();
			}

			if (_new.todayPosts() != null) {
				mTodayPosts = _new.todayPosts();
			}
		}
	}

	public List<BoardInfo> getChildren() {
		return children;
	}

	/**
	 * Copies elements into this node's own list, so later changes to the caller's list do not
	 * reach it.
	 */
	public void setChildren(List<BoardInfo> children) {
		this.children.clear();
		for (BoardInfo bi : children) {
			this.children.add(bi);
		}
	}

	void updateOps(List<String> ops) {
		this.ops.clear();
		for (String s : ops) {
			this.ops.add(s);
		}
	}

	List<String> getOPs() {
		return this.ops;
	}

	private static Comparator<BoardInfo> sEnglishComparator = new Comparator<BoardInfo>() {
		@Override
		public int compare(BoardInfo boardInfo, BoardInfo boardInfo2) {
			return StringUtils.compareInEnglish(boardInfo.board, boardInfo2.board);
		}
	};

	private static Comparator<BoardInfo> sChineseComparator = new Comparator<BoardInfo>() {
		@Override
		public int compare(BoardInfo boardInfo, BoardInfo boardInfo2) {
			return StringUtils.compareInChinese(boardInfo.cnName, boardInfo2.cnName);
		}
	};

	/**
	 * ORDER_SYSTEM yields null, which callers must handle. ORDER_CHINESE compares cnName. Every
	 * other value, including ORDER_MAX, falls to the default and gets the English comparator on
	 * board.
	 */
	public static Comparator<BoardInfo> getComparator(int order) {
		switch (order) {
		case ORDER_SYSTEM:
			return null;
		case ORDER_ENGLISH:
		default:
			return sEnglishComparator;

		case ORDER_CHINESE:
			return sChineseComparator;
		}
	}

	/**
	 * Lowercases with the default locale so that names match regardless of case; null maps to
	 * null.
	 */
	public static String key(String name) {
		return (name == null) ? null : name.toLowerCase();
	}

	public String key() {
		return key(board);
	}

	/**
	 * Overloads equals for a String rather than overriding equals(Object); it compares
	 * case-insensitively, so "Tech" equals "TECH".
	 */
	public boolean equals(String name) {
		return key(board).equals(key(name));
	}

	public void setLastPost(Post last) {
		// Uses this node's id as the box, so the stored Post is the one found or created for that
		// box and id, and then updates it with the given post's data.
		mLastPost = Post.getOrCreatePost(id(), last.id());
		mLastPost.update(last);
	}

	public Post getLastPost() {
		return mLastPost;
	}

	public void setCollapsed(final boolean collapse){
		this.mCollapsed = collapse;
	}

	public Integer onlines() {
		return mOnlines;
	}
	
	public void setOnlines(int onlines) {
		mOnlines = onlines;
	}

	public Integer todayPosts() {
		return mTodayPosts;
	}
	
	public void setTodayPosts(int todayPosts) {
		mTodayPosts = todayPosts;
	}
	
	public void setXPath(String xPath) {
		mXPath = xPath;
	}
	
	public String getXPath() {
		return mXPath;
	}
	
	/**
	 * On success the xpath is stored before the listener runs, so the listener already sees it
	 * through getXPath. On failure the old value is kept. The listener is called in both cases.
	 */
	public long getXPathFromServer(final SmthHelper.SmthBoardInfoListener listener) {
		return SmthHelper.getInstance().getBoardXPath(id(), new SmthHelper.SmthBoardInfoListener() {
			@Override
			public void onXPathGot(long seq, Status status, String xpath) {
				if (status == Status.STATUS_OK) {
					setXPath(xpath);
				}
				listener.onXPathGot(seq, status, xpath);
			}
		});
	}
}
