/*
 * Binds a reply or post to a list row, with the layout chosen by Mode. doFill first lets the base
 * class fill the common content. It then fills comment and like counts, and after that the
 * mode-specific parts: the board label for SINGLE, board and last-reply info for post modes, and
 * the floor number for REPLY. In REPLY mode the dividers stay hidden at every level.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.BoardActivity;
import com.dortaza.weism.activity.UserInfoActivity;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.util.Time;
import com.dortaza.weism.util.ViewUtils;

public class ReplyItemHolder extends BaseContentItemHolder {

    public static enum Mode {
        /**
         * POST_WITH_BOARD, POST_WITHOUT_BOARD and POST_TOP assume the bound item is a Post, since
         * they cast it.
         */
        SINGLE, POST_WITH_BOARD, REPLY, POST_WITHOUT_BOARD, POST_TOP,
    }

    TextView boardTV;
    TextView floorTV;
    TextView commentsTV;
    TextView upsTV;
    TextView user2TV;
    TextView time2TV;
    Mode mode;
    View boardLT;

    public ReplyItemHolder(View view, Mode mode_) {
        super(view);
        mode = mode_;
        boardTV = (TextView) view.findViewById(R.id.boardTV);
        boardLT = view.findViewById(R.id.boardLT);
        floorTV = (TextView) view.findViewById(R.id.floorTV);
        commentsTV = (TextView) view.findViewById(R.id.commentsTV);
        upsTV = (TextView) view.findViewById(R.id.upsTV);
        // Only reply rows follow the force-expand preference.
        if (mode == Mode.REPLY) {
            setForceExpand(App.preferences().getReplyForceExpand());
        }
        if (mode == Mode.REPLY || mode == Mode.POST_TOP) {
            int theme = App.preferences().getTheme();
            // A theme value of 0 picks the light background; any other value picks the dark one.
            snapshotLO.setBackgroundResource(theme == 0 ? R.drawable.post_item_bg
                    : R.drawable.post_item_bg_dark);
        }

        user2TV = (TextView) view.findViewById(R.id.user2TV);
        time2TV = (TextView) view.findViewById(R.id.time2TV);
    }

    void setBoardTV(final Reply item, View view, final Context context) {
        // An empty or null box hides the board row; otherwise it shows the known BoardInfo text,
        // or the raw box name, and opens that board on click.
        if (TextUtils.isEmpty(item.box())) {
            boardLT.setVisibility(View.GONE);
        } else {
            BoardInfo boardInfo = BoardInfoManager.getInstance().getBoardInfo(item.box());
            if (boardInfo != null) {
                boardTV.setText(boardInfo.toString());
            } else {
                boardTV.setText(item.box());
            }
            boardLT.setVisibility(View.VISIBLE);
            boardLT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BoardActivity.start(context, item.box());

                }
            });

        }
    }

    void doFillSingle(final Reply item, View view, final Context context) {
        setBoardTV(item, view, context);
    }

    void doFillPost(final Post item, View view, final Context context, boolean showBoard) {
        if (showBoard) {
            setBoardTV(item, view, context);
        }
        boolean lastReply = false;
        // Last-reply user and time are filled only when the preference is on; otherwise null is
        // passed for both.
        lastReply = App.preferences().getLastReply();
        if (user2TV != null) {
            ViewUtils.setTextAndVisibility(user2TV, lastReply ? item.getLastReplyUser() : null);
            // The click listener is set even when the user text is null.
            user2TV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UserInfoActivity.start(context, item.getLastReplyUser());
                }
            });

        }
        if (time2TV != null) {
            ViewUtils.setTextAndVisibility(time2TV, lastReply ? Time.format(item.getLastReplyTime()) : null);
        }
    }

    void doFillReply(StagingObject object, View view, Context context) {
        Reply reply = (Reply) object;
        // Reply rows never show a title.
        titleTV.setVisibility(View.GONE);
        titleDivider.setVisibility(View.GONE);
        // Floor 0 gives no floor text; floor 5 is formatted through R.string.reply_floor with 5.
        String floor = reply.floor() == 0 ? null : context.getString(R.string.reply_floor, reply.floor());
        ViewUtils.setTextAndVisibility(floorTV, floor);

    }

    @Override
    protected void doFill(StagingObject object, View view, Context context) {
        super.doFill(object, view, context);
        Reply item = (Reply) object;
        fillNumbers(context, item);
        switch (mode) {
            case SINGLE:
                doFillSingle(item, view, context);
                break;
            case POST_WITH_BOARD:
            case POST_WITHOUT_BOARD:
            case POST_TOP:
                // Only POST_WITH_BOARD shows the board label; the other post modes pass false.
                doFillPost((Post) item, view, context, mode == Mode.POST_WITH_BOARD);
                break;
            case REPLY:
                doFillReply(item, view, context);
                break;
        }

    }

    private void fillNumbers(Context context, final Reply item) {
        Integer comments = null;
        Integer ups = null;
        // Counts exist only on Post items, so other modes pass null for both views.
        if (mode == Mode.POST_WITH_BOARD
                || mode == Mode.POST_WITHOUT_BOARD
                || mode == Mode.POST_TOP)
        {
            Post post = (Post) item;
            ups = post.ups();
            comments = post.comments();
        }
        ViewUtils.setTextAndVisibility(commentsTV, comments);
        ViewUtils.setTextAndVisibility(upsTV, ups);
    }

    @Override
    void updateUIByLevel(int level) {
        // Runs after the base update so the reply rows keep their dividers hidden whatever the
        // base class does.
        super.updateUIByLevel(level);
        if (mode == Mode.REPLY) {
            if (titleDivider != null)
            {
                titleDivider.setVisibility(View.GONE);
            }
            if (divider != null)
            {
                divider.setVisibility(View.GONE);
            }
        }
    }
}
