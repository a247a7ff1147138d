/*
 * Shows the contents of a board directory as a single-page box. prepend asks BoardInfoManager to
 * reload the children of mInfo.board. On success it puts sub-directories and favorites first and
 * plain and hot boards after, keeping the server's order within each group. Children of any other
 * type are left out. The box always reports seq 0, because this path has no request sequence.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.OnePageRefreshBox;
import com.dortaza.weism.data.basic.Status;

import java.util.ArrayList;
import java.util.List;

public class BoardDir extends OnePageRefreshBox<BoardInfo> implements Board {


    private static String DISPLAY_FORMAT = "[目录]%s";
    private BoardInfo mInfo;

    public BoardDir(BoardInfo info) {
        super(Box.Type.TYPE_BOARD_DIR, info.id(), info.cnName);
        mInfo = info;
    }

    @Override
    protected long prepend() {
        // The page is read before the asynchronous reload so that the callback uses the page the
        // request was made for.
        final int page = prev();
        BoardInfoManager.getInstance().reloadChildren(mInfo.board, new BoardInfoManager.BoardInfoUpdateListener() {
            @Override
            public void onInfoUpdated(Status status, BoardInfo info) {
                if (status == Status.STATUS_OK) {
                    // 先放目录，再放版面
                    List<BoardInfo> boards = new ArrayList<>();
                    List<BoardInfo> dirs = new ArrayList<>();


                    // Only four types are sorted into the two groups; a TYPE_HOT_ALL child matches
                    // neither branch and is dropped.
                    for (BoardInfo in : info.getChildren()) {
                        if (in.type == BoardInfo.Type.TYPE_BOARD
                                || in.type == BoardInfo.Type.TYPE_HOT) {
                            boards.add(in);
                        } else if (in.type == BoardInfo.Type.TYPE_FAV
                                || in.type == BoardInfo.Type.TYPE_DIR) {
                            dirs.add(in);
                        }
                    }

                    List<BoardInfo> mergedInfos = new ArrayList<>();
                    mergedInfos.addAll(dirs);
                    mergedInfos.addAll(boards);

                    prepend(mergedInfos, page);
                }
                // Called on failure too, so the refresh always finishes; on failure the list is
                // left as it was.
                onPrepend(0, status);
            }
        });

        // The reload exposes no sequence number, so 0 is returned and also passed to onPrepend.
        return 0;
    }

    @Override
    public CharSequence getDisplayLine() {
        return name();
    }

    @Override
    public int getDisplayIcon(boolean light) {
        return light ?
                R.drawable.ic_action_collection
                : R.drawable.ic_action_collection_dark;
    }

    @Override
    public boolean isCompact() {
        return true;
    }
}
