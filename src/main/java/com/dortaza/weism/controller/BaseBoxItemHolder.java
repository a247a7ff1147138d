/*
 * Adds a settable list position, starting at 0, to the staging holder that box item holders
 * extend.
 */
package com.dortaza.weism.controller;

import android.view.View;

abstract public class BaseBoxItemHolder extends StagingHolder {
  int position;

  public void setPosition(int position) {
    this.position = position;
  }

  public int position() {
    return this.position;
  }

  BaseBoxItemHolder(View view) {
    super(view);
  }

  {
    position = 0;
  }
}
