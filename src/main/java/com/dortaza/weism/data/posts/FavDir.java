/*
 * Shows a favorite directory's children as one page, with subdirectories listed before boards and
 * hot lists. A refresh force-reloads the children through BoardInfoManager.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.OnePageRefreshBox;
import com.dortaza.weism.data.basic.Status;

import java.util.ArrayList;
import java.util.List;

public class FavDir extends OnePageRefreshBox<BoardInfo> {

    private BoardInfo mInfo;
    private static final String DISPLAY_FORMAT = "[收藏]%s";

    public FavDir(BoardInfo info) {
        super(Box.Type.TYPE_FAV, info.id(), info.cnName);
        mInfo = info;

        // The children already held by the info are shown at once, without a network request.
        this.updateFromInfo(mInfo, prev());
    }

    private void updateFromInfo(BoardInfo detailInfo, int page){
        List<BoardInfo> boards = new ArrayList<BoardInfo>();
        List<BoardInfo> dirs = new ArrayList<BoardInfo>();
        // Children of any other type are left out of the page.
        for (BoardInfo info : detailInfo.getChildren()) {
            if (info.type == BoardInfo.Type.TYPE_BOARD || info.type == BoardInfo.Type.TYPE_HOT) {
                boards.add(info);
            } else if (info.type == BoardInfo.Type.TYPE_FAV || info.type == BoardInfo.Type.TYPE_DIR) {
                dirs.add(info);
            }
        }

        List<BoardInfo> infos = new ArrayList<>();
        infos.addAll(dirs);
        infos.addAll(boards);

        this.prepend(infos, page);
    }


    @Override
    protected long prepend() {
        // The page is captured before the asynchronous reload, so the result lands on the page
        // that was current when it was requested.
        final int page = this.prev();

        BoardInfoManager.getInstance().reloadChildren(mInfo.board, new BoardInfoManager.BoardInfoUpdateListener() {
            @Override
            public void onInfoUpdated(Status status, BoardInfo info) {
                if (status == Status.STATUS_OK)
                    updateFromInfo(info, page);

                // onPrepend runs on success and failure alike, with 0 as seq because the children
                // listener carries no sequence number, matching the 0 returned below.
                FavDir.this.onPrepend(0L, status);
            }
        });

        return 0L;
    }

    @Override
    public CharSequence getDisplayLine() {
       return this.name();
    }

    @Override
    public int getDisplayIcon(boolean lightTheme) {
        return lightTheme ? R.drawable.ic_action_important : R.drawable.ic_action_important_dark;
    }

    @Override
    public boolean isCompact() {
        return true;
    }
}
