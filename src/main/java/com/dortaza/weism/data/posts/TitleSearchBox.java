/*
 * Runs a one-shot title search filtered by keyword, board, user, thread-only, has-attachment and
 * interval, all sent to SmthHelper.getSearchPostsByTitle. Only prepend sends a request. It stores
 * the results as PAGE_FIRST and always marks the list as ended. append sends nothing and reports
 * STATUS_UNSUPPORTED_METHOD, and supportLoadMore returns false. The box key is a JSON string of
 * all six parameters. The display title uses only keyword, board and user.
 */
package com.dortaza.weism.data.posts;

import android.content.Context;
import android.text.TextUtils;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.HeaderRefreshBox;
import com.dortaza.weism.data.basic.Searchable;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 按标题搜索Box
 */
public class TitleSearchBox extends HeaderRefreshBox<Reply> implements Searchable{
    /**
     * Unlike the full-text search key, this one includes all six parameters, so boxes that differ
     * only in a flag or in interval get different keys. On a JSONException it returns the empty
     * string.
     */
    protected static String key(String keyword, String board, String user,
                             boolean threadOnly, boolean hasAttachment, int interval) {
        JSONObject object = new JSONObject();
        String id = "";
        try {
            object.put("keyword", keyword);
            object.put("board", board);
            object.put("user", user);
            object.put("threadOnly", threadOnly);
            object.put("hasAttachment", hasAttachment);
            object.put("interval", interval);
            id = object.toString();
        } catch (JSONException ignored) {
        }
        return id;
    }

    /* 保存搜索的各种数据*/
    private String mKeyword;
    private String mBoard;
    private String mUser;
    private boolean mThreadOnly;
    private boolean mHasAttachment;
    /**
     * Passed unchanged to the title search request; its unit is defined by SmthHelper.
     */
    private int mInterval;

    /* 翻页*/
    public static final int PAGE_SIZE = 20;
    public static final int PAGE_REFRESH = 1;
    public static final int PAGE_FIRST = 1;

    public TitleSearchBox(String keyword, String board, String user,
                          boolean threadOnly, boolean hasAttachment, int interval) {
        super(Box.Type.TYPE_SEARCH_POST, key(keyword, board, user, threadOnly, hasAttachment, interval),
                key(keyword, board, user, threadOnly, hasAttachment, interval), PAGE_FIRST);
        mKeyword = keyword;
        mBoard = board;
        mUser = user;
        mThreadOnly = threadOnly;
        mHasAttachment = hasAttachment;
        mInterval = interval;
    }

    @Override
    public String keyword() {
        return mKeyword;
    }

    // 按标题搜索不支持加载更多
    @Override
    public long append() {
        // No request is made: onAppend receives STATUS_UNSUPPORTED_METHOD with action id 0, and 0
        // is returned as the id.
        onAppend(0, Status.STATUS_UNSUPPORTED_METHOD);
        return 0;
    }

    @Override
    public long prepend() {
        // The request carries no page number; a successful result is always stored as PAGE_FIRST.
        return SmthHelper.getInstance().getSearchPostsByTitle(mKeyword, mBoard, mUser, mThreadOnly,
                mHasAttachment, mInterval, new SmthHelper.SmthBoxListener() {
                    @Override
                    public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> list) {
                        if (status == Status.STATUS_OK) {
                            // Results are stored only on STATUS_OK, while onPrepend reports every
                            // status.
                            prepend((List<? extends Reply>) list, PAGE_FIRST);
                        }
                        onPrepend(actionId, status);
                    }
                });
    }

    @Override
    protected void prepend(List<? extends Reply> replies, int toPage) {
        super.prepend(replies, toPage);
        // The whole result arrives in one response, so every refresh ends the list whatever its
        // size.
        isEnd = true;
    }

    @Override
    public CharSequence getDisplayLine() {
        return getTitle(mKeyword, mBoard, mUser);
    }

    @Override
    public int getDisplayIcon(boolean isLight) {
        return isLight ? R.drawable.ic_action_search : R.drawable.ic_action_search_dark;
    }

    public static String getTitle(String keyword, String board, String user) {
        // The location part joins board and user labels with commas; keyword and location are then
        // joined with a colon inside search_title. With all three empty, search_title_default is
        // used. Flags and interval never appear in the title.
        Context context = App.getCurrentApplication();
        List<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(board))
            strings.add(context.getString(R.string.search_board, board));
        if (!TextUtils.isEmpty(user))
            strings.add(context.getString(R.string.search_user, user));
        String where = StringUtils.join(",", strings);
        strings.clear();
        if (!TextUtils.isEmpty(keyword))
            strings.add(keyword);
        if (!TextUtils.isEmpty(where))
            strings.add(where);
        return strings.size() == 0 ?
                context.getString(R.string.search_title_default) :
                context.getString(R.string.search_title, StringUtils.join(":", strings));
    }

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    @Override
    public boolean supportLoadMore() {
        return false;
    }

    @Override
    public boolean isCompact() {
        return false;
    }
}
