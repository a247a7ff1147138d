/*
 * Loads full-text post search results for a keyword, board and user filter, plus three flags that
 * are passed to every request. The box's identity is a JSON string of keyword, board and user,
 * which createFromId parses back into a new box. prepend always fetches the first page and append
 * fetches the page given by next(), both through SmthHelper. Each response is stored before
 * onAppend or onPrepend reports the status. Appended replies go through a time filter, and the end
 * of the list is judged from the page info of the first reply or from a short page.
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
 * 搜索post
 */
public class SearchBox extends HeaderRefreshBox<Reply> implements Searchable {
    /**
     * 获得id
     */
    private static String key(String keyword, String board, String user) {
        // Serializes the three filters into a JSON object string, which the constructor passes as
        // both key arguments to super and createFromId parses back. The three flags are not
        // included, so boxes that differ only in them get the same key. On a JSONException the
        // result stays the empty string.
        JSONObject object = new JSONObject();
        String id = "";
        try {
            object.put("keyword", keyword);
            object.put("board", board);
            object.put("user", user);
            id = object.toString();
        } catch (JSONException ignored) {
        }
        return id;
    }

    /**
     * 获得SearchBox实体
     */
    public static SearchBox createFromId(String id) {
        // Returns null when id is not valid JSON or lacks keyword, board or user, because
        // getString throws JSONException for a missing key. The box is rebuilt with the
        // three-argument constructor, so threadOnly, titleOnly and hasAttachment all come back
        // false.
        SearchBox searchBox = null;
        try {
            JSONObject object = new JSONObject(id);
            searchBox = new SearchBox(object.getString("keyword"), object.getString("board"), object.getString("user"));
        } catch (JSONException ignored) {
        }
        return searchBox;
    }

    /* 保存搜索的各种数据*/
    private String mKeyword;
    private String mBoard;
    private String mUser;
    private boolean mThreadOnly;
    private boolean mTitleOnly;
    private boolean mHasAttachment;

    /* 翻页*/
    public static final int PAGE_SIZE = 20;
    public static final int PAGE_REFRESH = 1;
    public static final int PAGE_FIRST = 1;
    /* 最后一条发帖时间*/
    private long mFirstPostTime = Long.MAX_VALUE;

    @Override
    protected int getPageSize() {
        return PAGE_SIZE;
    }

    public SearchBox(String keyword, String board, String user) {
        this(keyword, board, user, false, false, false);
    }

    public SearchBox(String keyword, String board, String user, boolean threadOnly, boolean titleOnly, boolean hasAttachment) {
        super(Box.Type.TYPE_SEARCH_POST, key(keyword, board, user), key(keyword, board, user), PAGE_FIRST);
        mKeyword = keyword;
        mBoard = board;
        mUser = user;
        mThreadOnly = threadOnly;
        mTitleOnly = titleOnly;
        mHasAttachment = hasAttachment;
    }

    @Override
    public String keyword() {
        return mKeyword;
    }

    @Override
    public long append() {
        // The page is taken from next() before the request is sent, and the same value is handed
        // back to append, so setLast records the page that was actually requested.
        int page = this.next();
        return SmthHelper.getInstance().getSearchPosts(mKeyword, mBoard, mUser, mThreadOnly, mTitleOnly,
                mHasAttachment, page, new SmthHelper.SmthBoxListener() {
                    @Override
                    public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> list) {
                        // The list is stored only on STATUS_OK, but onAppend runs for every
                        // status, so the caller always learns that the request finished.
                        if (status == Status.STATUS_OK) {
                            append((List<? extends Reply>) list, page);
                        }
                        onAppend(actionId, status);
                    }
                });
    }

    @Override
    public long prepend() {
        // A refresh always asks for PAGE_FIRST, whichever pages are already loaded.
        return SmthHelper.getInstance().getSearchPosts(mKeyword, mBoard, mUser, mThreadOnly, mTitleOnly,
                mHasAttachment, PAGE_FIRST, new SmthHelper.SmthBoxListener() {
                    @Override
                    public void onGetItemsDone(long actionId, Status status, List<? extends BaseBoxItem> list) {
                        if (status == Status.STATUS_OK) {
                            prepend((List<? extends Reply>) list, PAGE_FIRST);
                        }
                        onPrepend(actionId, status);
                    }
                });
    }

    @Override
    protected void prepend(List<? extends Reply> reply, int toPage) {
        super.prepend(reply, toPage);
        // End detection runs after super.prepend has stored the replies. It looks only at the
        // first reply's page info or at the size of the response.
        updateIsEnd(reply, toPage);
    }

    private void updateIsEnd(List<? extends Reply> replies, int toPage) {
        // When the first reply carries page info, its second value is taken as the total page
        // count: with a total of 5, toPage 5 ends the list and toPage 4 does not. Without that
        // info, a page shorter than PAGE_SIZE ends it: 13 replies or an empty list set isEnd,
        // while exactly 20 do not.
        if (replies.size() > 0 && replies.get(0).getPageNumberInfo() != null) {
            if (toPage >= replies.get(0).getPageNumberInfo().second) {
                isEnd = true;
            } else {
                isEnd = false;
            }
        } else {
            //如果返回的数量小于指定数量，则认为是最后一页
            if (replies.size() < PAGE_SIZE) {
                isEnd = true;
            } else {
                isEnd = false;
            }
        }
    }

    @Override
    protected void append(List<? extends Reply> replies, int toPage) {
        // A null list leaves the items, isEnd and the last page untouched.
        if (replies != null) {
            int added = 0;
            int pageSize = getPageSize();
            for (Reply r : replies) {
                // mFirstPostTime starts at Long.MAX_VALUE and only ever falls, so a reply is kept
                // only if it is strictly older than the last one kept. For example, times 100, 90,
                // 90, 80 keep 100, 90 and 80. Repeats and out-of-order items across pages are
                // dropped this way, and only append changes the value.
                if (r.time() < mFirstPostTime) {
                    list().add(r);
                    mFirstPostTime = r.time();
                    added++;
                }
            }

            // isEnd is judged on the raw response, not on how many replies passed the time filter.
            // The last page advances only while more pages remain.
            updateIsEnd(replies, toPage);
            if (!isEnd) {
                setLast(toPage);
            }
        }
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
        // Board and user labels are joined with commas into a location part. Keyword and location
        // are then joined with a colon and wrapped in search_title, so keyword "abc" with board
        // "X" gives abc, a colon, then the formatted board label. If all three are empty,
        // search_title_default is returned.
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
    public boolean delete(Reply obj) {
        return super.delete(obj);
    }

    @Override
    public boolean isCompact() {
        return false;
    }
}
