/*
 * Renders one row of a board tree, where a plain board shows a storage icon and a directory shows
 * an expand or collapse icon over an inline list of child boards. The collapsed flag lives on the
 * BoardInfo, not on the holder, so it survives row reuse. When a directory's children are not yet
 * known, the row shows a loading line, and the first tap on the icon fetches them through
 * BoardInfoManager. Once children are laid out, the icon gets the shared toggle listener.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.BoardActivity;
import com.dortaza.weism.adapter.BaseBoxItemAdapter;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class BoardDirItemHolder extends BaseBoxItemHolder {
    View boardLT;
    TextView boardTV;
    ImageView expandIV;
    LinearLayout boardsLV;

    /**
     * The object from the latest doFill; the toggle and the asynchronous callback read it.
     */
    BoardInfo info;
    int expandIconRes;
    int collapseIconRes;
    int boardIconRes;

    /**
     * Flips the collapsed flag stored on the current BoardInfo and keeps the child list's
     * visibility and the icon in step with it.
     */
    OnClickListener mToggle = new OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean collapsed = !info.collapsed();
            info.setCollapsed(collapsed);
            if (collapsed) {
                boardsLV.setVisibility(View.GONE);
                expandIV.setImageResource(expandIconRes);
            } else {
                boardsLV.setVisibility(View.VISIBLE);
                expandIV.setImageResource(collapseIconRes);
            }
        }
    };

    public BoardDirItemHolder(View view) {
        super(view);
        boardLT = view.findViewById(R.id.boardLT);
        boardTV = (TextView) view.findViewById(R.id.boardTV);
        boardsLV = (LinearLayout) view.findViewById(R.id.boardsLV);
        expandIV = (ImageView) view.findViewById(R.id.expandIV);
        expandIconRes = ViewUtils.getThemeResId(view.getContext(), R.attr.ic_action_expand);
        collapseIconRes = ViewUtils.getThemeResId(view.getContext(), R.attr.ic_action_collapse);
        boardIconRes = ViewUtils.getThemeResId(view.getContext(), R.attr.ic_action_storage);
    }

    @Override
    void doFill(StagingObject object, View view, final Context context) {
        final BoardInfo dir = (BoardInfo) object;
        info = dir;
        boardTV.setText(dir.toString());
        // Plain boards have no children to toggle, so the icon listener is cleared; this stops a
        // reused directory row's listener from firing.
        if (dir.type == BoardInfo.Type.TYPE_BOARD) {
            boardsLV.setVisibility(View.GONE);
            expandIV.setImageResource(boardIconRes);
            expandIV.setOnClickListener(null);
        } else {
            if (info.collapsed()) {
                boardsLV.setVisibility(View.GONE);
                expandIV.setImageResource(expandIconRes);
            } else {
                boardsLV.setVisibility(View.VISIBLE);
                expandIV.setImageResource(collapseIconRes);
            }
            // Copies the children into a new list before handing them to the adapter.
            List<BoardInfo> children = new ArrayList<BoardInfo>(dir.getChildren());
            if (children.size() > 0) {
                setChildren(context, children);
            } else {
                // children are loaded on the first expand
                boardsLV.removeAllViews();
                final TextView tv = new TextView(context);
                tv.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setText(R.string.content_loading);
                boardsLV.addView(tv);
                expandIV.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row expands at once to show the loading line while the request runs.
                        boardsLV.setVisibility(View.VISIBLE);
                        expandIV.setImageResource(collapseIconRes);
                        info.setCollapsed(false);
                        BoardInfoManager.getInstance()
                                .getChildren(dir.board, new BoardInfoManager.BoardInfoUpdateListener() {
                                    @Override
                                    public void onInfoUpdated(Status status, BoardInfo info) {
                                        // The holder may have been refilled with another directory
                                        // before the reply arrives; the result is then dropped so
                                        // it is not written into that row.
                                        if (BoardDirItemHolder.this.info != dir) {
                                            return;
                                        }
                                        if (status == Status.STATUS_OK) {
                                            if (info.getChildren().size() > 0) {
                                                setChildren(context, info.getChildren());
                                            } else {
                                                // In this branch and on failure the icon keeps this
                                                // fetch listener, so another tap fetches again.
                                                tv.setText(R.string.empty_directory);
                                            }
                                        } else {
                                            tv.setText(R.string.load_boards_list_fail);
                                        }
                                    }
                                });
                    }
                });
            }
        }
    }

    /**
     * The adapter is used only to build one inline row per child through getView, and the rows are
     * added to a plain LinearLayout. Each row opens its board on click.
     */
    private void setChildren(final Context context, List<BoardInfo> children) {
        BaseAdapter adapter =
                new BaseBoxItemAdapter<BoardInfo>(context,
                        R.layout.board_info_inline, children) {
                    @Override
                    protected BaseBoxItemHolder createHolder(View view, int id) {
                        return new BoardInfoItemHolder(view, null);
                    }
                };

        boardsLV.removeAllViews();
        for (int i = 0; i < children.size(); ++i) {
            final BoardInfo boardInfo = children.get(i);
            View v = adapter.getView(i, null, boardsLV);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardActivity.start(context, boardInfo);
                }
            });
            boardsLV.addView(v);
        }
        // Replaces the fetch listener, so once children exist, taps only expand or collapse.
        expandIV.setOnClickListener(mToggle);
    }

    /**
     * Load errors leave this row unchanged.
     */
    @Override
    void onFillError(StagingObject object, View view, Context context, int level,
                     Status status) {
    }

    /**
     * This row looks the same at every level.
     */
    @Override
    void updateUIByLevel(int level) {
    }
}
