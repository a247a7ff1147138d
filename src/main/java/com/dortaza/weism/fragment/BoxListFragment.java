package com.dortaza.weism.fragment;

import com.dortaza.weism.data.basic.Box;

/**
 * Holds the callback that reports a selected box and its position.
 */
public interface BoxListFragment {
  public interface OnBoxSelectedListener {
    void onBoxSelected(Box box, int position);
  }
}
