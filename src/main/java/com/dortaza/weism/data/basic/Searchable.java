package com.dortaza.weism.data.basic;

/**
 * A box whose content is the result of a search.
 */
public interface Searchable {
	String keyword();
}
