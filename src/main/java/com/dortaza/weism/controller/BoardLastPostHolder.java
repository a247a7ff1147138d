/*
 * Reuses the reply row in post-with-board mode to show either a Post directly or the last post of
 * a BoardInfo, passing the resolved post to the parent fill.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.Post;

public class BoardLastPostHolder extends ReplyItemHolder {

  public BoardLastPostHolder(View view) {
    super(view, Mode.POST_WITH_BOARD);
  }
  
  @Override
  public void fill(StagingObject obj, View view, Context context, int errorCode) {
    Post p = null;
    if (obj instanceof Post) {
      p = (Post)obj;
    }
    else {
      // Any object that is not a Post is cast to BoardInfo; whatever getLastPost returns, null
      // included, goes to the parent.
      BoardInfo info = (BoardInfo)obj;
      p = info.getLastPost();
    }
    super.fill(p, view, context, errorCode);
  }

}
