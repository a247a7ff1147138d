package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.controller.BaseBoxItemHolder;
import com.dortaza.weism.controller.BoardDirItemHolder;
import com.dortaza.weism.controller.BoardLastPostHolder;
import com.dortaza.weism.data.posts.BoardInfo;

import java.util.List;

/**
 * Adapter for the children of a directory or a favourite folder. A board that knows its last post
 * is shown as that post; every other entry is a board or directory row.
 */
public class BoardDirAdapter extends BaseBoxItemAdapter<BoardInfo> {

    /**
     * Also the indexes into the layout ids: first the post row, then the directory row.
     */
    private static final int TYPE_LAST_POST = 0;
    private static final int TYPE_DIR = 1;
    private static final int TYPE_COUNT = 2;

    public BoardDirAdapter(Context context, int[] viewResourceIds,
                           @SuppressWarnings("rawtypes") List items) {
        super(context, viewResourceIds, items);
    }

    @Override
    public int getItemViewType(int position) {
        BoardInfo info = getItem(position);
        if (info.type == BoardInfo.Type.TYPE_BOARD && info.getLastPost() != null) {
            return TYPE_LAST_POST;
        } else {
            return TYPE_DIR;
        }
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    protected BaseBoxItemHolder createHolder(View view, int position) {
        if (getItemViewType(position) == TYPE_LAST_POST) {
            return new BoardLastPostHolder(view);
        } else {
            return new BoardDirItemHolder(view);
        }
    }
}
