/*
 * Holds the names of three special boards as shared constants for the types that implement it.
 */
package com.dortaza.weism.data.posts;

public interface Board {
	// 特殊版面名字，三个全局变量
	String sBoardHotDir = "_HOT_";
	String sBoardTopAll = "_TOPALL_";
	String sBoardTop10 = "_TOP10_";
}
