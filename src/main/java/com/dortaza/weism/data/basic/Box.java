/*
 * Defines the common contract for paged item lists, each identified by a type and an id, whose
 * loads at either end report back through OnBoxActionListener.
 */
package com.dortaza.weism.data.basic;

import java.util.List;

public interface Box<V> {
	public enum Type {
		TYPE_MAIL,
		TYPE_REFER,
		TYPE_MSG,
		TYPE_POST,
		TYPE_SEARCH_POST,
		TYPE_USER_POST,
		TYPE_BOARD,
		TYPE_HOT_BOARD,
		TYPE_BOARD_DIR,
		TYPE_FAV,
		TYPE_SOFTWARE,
		TYPE_FRIEND_LINK,
		TYPE_GOTO,
		TYPE_HOT_ALL
	}

	public interface OnBoxActionListener {
		/**
		 * Receives the sequence number and the outcome of a finished load at the tail.
		 */
		void onBoxAppend(long seq, Status status, Box box);
		void onBoxPrepend(long seq, Status status, Box box);
	}

	Type type();
	String boxId();
	String name();
	
	List<V> list();
	boolean delete(V item);
	
	// return sequence of the pending request.
	// 0 means invalid.
	long prepend(OnBoxActionListener listener);
	long append(OnBoxActionListener listener);

	V next(V cur); 
	V prev(V cur);
	
	boolean isEnd();
	
	boolean isCompact();

	CharSequence getDisplayLine();
	int getDisplayIcon(boolean isDrop);
	
	boolean supportLoadMore();
}
