/*
 * Binds one hot-board row, made of a title and a list of posts that can be opened and closed. The
 * constructor finds the views and sets a HotBoardPostsAdapter over the holder's own posts list. It
 * also adds a click handler that opens PostActivity for the tapped post. doFill reloads that list
 * from an AllHotBoardItem and closes it, then opens it again when the app preference for all top
 * boards is on. toggle and isOpened treat the list's visibility as the only open or closed state.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.PostActivity;
import com.dortaza.weism.adapter.HotBoardPostsAdapter;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.AllHotBoardItem;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AllHotBoardHolder extends BaseBoxItemHolder {
  private TextView titleTV;
  private View titleLT;
  private ImageView expandIV;
  private ListView postsLV;
  private BaseAdapter adapter;
  /**
   * Handed to the adapter once in the constructor. doFill clears and refills this same object
   * rather than assigning a new list, so it stays the list the adapter was built with and the one
   * the click handler indexes.
   */
  private List<Post> posts;

  public boolean isOpened() {
    return postsLV.getVisibility() == View.VISIBLE;
  }

  /**
   * Switches between GONE and VISIBLE. The arrow shows the expand icon while closed and the
   * collapse icon while open, using the ids the constructor resolves in its last two lines.
   */
  public void toggle() {
    boolean is = postsLV.getVisibility() == View.VISIBLE;
    if (is) {
      postsLV.setVisibility(View.GONE);
      expandIV.setImageResource(expandIconRes);
    } else {
      postsLV.setVisibility(View.VISIBLE);
      expandIV.setImageResource(collapseIconRes);
    }
  }

  /**
   * Drawable ids looked up through theme attributes, so the arrow icons follow the active theme.
   */
  int expandIconRes, collapseIconRes;

  public AllHotBoardHolder(final View view) {
    super(view);
    titleTV = (TextView) view.findViewById(R.id.titleTV);
    titleLT = view.findViewById(R.id.titleLT);
    expandIV = (ImageView) view.findViewById(R.id.expandIV);
    postsLV = (ListView) view.findViewById(R.id.postsLV);
    posts = new ArrayList<>();
    adapter = new HotBoardPostsAdapter(view.getContext(), new int[]{R.layout.post, R.layout.hot_post_title}, posts);
    postsLV.setAdapter(adapter);
    postsLV.setOnItemClickListener(new
                                       AdapterView.OnItemClickListener() {
                                         @Override
                                         public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                 long id) {
                                           // The clicked position is used directly as an index
                                           // into posts.
                                           Post post = posts.get(position);
                                           PostActivity.start(view.getContext(), post, null);
                                         }
                                       });
    expandIconRes = ViewUtils.getThemeResId(view.getContext(), R.attr.ic_action_expand);
    collapseIconRes = ViewUtils.getThemeResId(view.getContext(), R.attr.ic_action_collapse);
  }

  @Override
  void doFill(StagingObject object, View view, Context context) {
    AllHotBoardItem item = (AllHotBoardItem) object;
    titleTV.setText(item.title());
    posts.clear();
    posts.addAll(item.list());
    adapter.notifyDataSetChanged();
    // Each fill starts closed with the expand icon, which resets whatever open state an earlier
    // fill left. The preference check below may then open it through toggle.
    postsLV.setVisibility(View.GONE);
    expandIV.setImageResource(expandIconRes);
    if (App.preferences().getAllTopOpen() && !isOpened()) {
      toggle();
    }
  }

  @Override
  void updateUIByLevel(int level) {
  }

  @Override
  void onFillError(StagingObject object, View view, Context context, int level, Status status) {
  }
}
