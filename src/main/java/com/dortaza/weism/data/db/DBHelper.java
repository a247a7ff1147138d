/*
 * Keeps the app's local SQLite state: the saved reading position of each post, the board
 * catalogue, parent-to-child links between boards, and per-user drafts. onCreate builds four
 * tables and seeds the board table from a bundled raw resource. Any version change drops every
 * table and rebuilds it, so saved posts, links and drafts are lost. Each public data method is
 * synchronized or hands off to a synchronized one. Each opens the database itself and closes it
 * before returning, so calls run one at a time and share no handle. A draft's content is kept as
 * JSON text written by toString and parsed by fromString, beside separate owner, status, message
 * and time columns.
 */
package com.dortaza.weism.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortaza.weism.R;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = SQLiteOpenHelper.class.getCanonicalName();

    private static final String DATABASE_NAME = "weism_db";
    /**
     * Raising this number makes onUpgrade drop and recreate every table, discarding saved post
     * positions, directory links and drafts, then reseeding boards from the raw resource.
     */
    private static final int DATABASE_VERSION = 12;

    // post tab
    private static final String POST_TABLE = "post";
    private static final String POST_BOARD = "post_board";
    private static final String POST_ID = "post_id";
    private static final String POST_COLLAPSED = "post_collapsed";
    private static final String POST_PAGE = "post_page";
    private static final String POST_LAST_READ_ID = "post_last_read_id";

    // board tab
    private static final String BOARD_TABLE = "board";
    private static final String BOARD_BOARD = "board_board";
    private static final String BOARD_CNNAME = "board_cnname";
    private static final String BOARD_TYPE = "board_type";
    private static final String BOARD_SECTION = "board_section";
    private static final String BOARD_ID = "board_id";
    private static final String BOARD_SUBJECTS = "board_subjects";
    private static final String BOARD_ARTICLES = "board_articles";

    // board dir children tab
    private static final String DIR_TABLE = "dir";
    private static final String DIR_DIR = "dir_dir";
    private static final String DIR_CHILD = "dir_child";

    // fav tab
    private static final String FAV_TABLE = "fav";
    private static final String FAV_ID = "fav_id";
    private static final String FAV_BOARD = "fav_board";

    // draft tab
    private static final String DRAFT_TABLE = "draft";
    private static final String DRAFT_DBID = "draft_dbid";
    private static final String DRAFT_USER = "draft_user";
    private static final String DRAFT_BUNDLE = "draft_bundle";
    private static final String DRAFT_STATUS = "draft_status";
    private static final String DRAFT_MSG = "draft_msg";
    private static final String DRAFT_TIME = "draft_time";

    /**
     * Kept only so init can open the bundled raw resource.
     */
    private Context mContext;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE pair (board, id) is what lets updatePosts use replace to overwrite the one
        // row kept per post instead of adding duplicates.
        db.execSQL("CREATE TABLE " + POST_TABLE + " ( " +
                POST_BOARD + " TEXT NOT NULL, " +
                POST_ID + " INTEGER NOT NULL, " +
                POST_COLLAPSED + " INTEGER DEFAULT 0, " +
                POST_PAGE + " INTEGER DEFAULT 0, " +
                POST_LAST_READ_ID + " INTEGER DEFAULT 0, " +
                " UNIQUE (" + POST_BOARD + ", " + POST_ID + ") " +
                ") ");

        // board_board is the primary key, so a replace in updateBoards swaps the whole row;
        // section, id, subjects and articles fall back to their defaults because boardValue never
        // fills them.
        db.execSQL("CREATE TABLE " + BOARD_TABLE + " ( " +
                BOARD_BOARD + " TEXT PRIMARY KEY, " +
                BOARD_CNNAME + " TEXT NOT NULL, " +
                BOARD_TYPE + " INTEGER NOT NULL, " +
                BOARD_SECTION + " TEXT DEFAULT '', " +
                BOARD_ID + " INTEGER DEFAULT 0, " +
                BOARD_SUBJECTS + " INTEGER DEFAULT 0, " +
                BOARD_ARTICLES + " INTEGER DEFAULT 0 " +
                " ) ");

        // One row per parent-child link; the UNIQUE pair makes a repeated insert of the same link
        // fail, which SQLiteDatabase.insert reports by returning -1 rather than throwing.
        db.execSQL("CREATE TABLE " + DIR_TABLE + " ( " +
                DIR_DIR + " TEXT NOT NULL, " +
                DIR_CHILD + " TEXT NOT NULL, " +
                " UNIQUE (" + DIR_DIR + ", " + DIR_CHILD + ") " +
                ") ");

        // AUTOINCREMENT hands out the ids that addDraft writes back into PostItem.dbid; the bundle
        // column holds the JSON text built by toString.
        db.execSQL("CREATE TABLE " + DRAFT_TABLE + " ( " +
                DRAFT_DBID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DRAFT_USER + " TEXT NOT NULL, " +
                DRAFT_BUNDLE + " BLOB NOT NULL, " +
                DRAFT_STATUS + " TEXT NOT NULL, " +
                DRAFT_MSG + " TEXT DEFAULT '', " +
                DRAFT_TIME + " BIGINT NOT NULL " +
                ") ");

        // Seeding runs here, so both a fresh install and an upgrade, which ends by calling
        // onCreate, start with the bundled boards.
        init(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Errors while dropping are ignored so onCreate still runs; there is no migration, and
        // every version change starts again from empty tables.
        try {
            db.execSQL("DROP TABLE IF EXISTS " + POST_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + BOARD_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DIR_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DRAFT_TABLE);
        } catch (Exception e) {
        }
        onCreate(db);
    }

    // fills the board table from the bundled SQL statements, one per line
    private void init(SQLiteDatabase db) {
        InputStream is = mContext.getResources().openRawResource(R.raw.boards);

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;
        // Each line must be one complete SQL statement. All of them run in one transaction. An
        // IOException ends the loop early, but the transaction is still marked successful below,
        // so the statements run before the failure are kept.
        db.beginTransaction();
        try {
            while ((line = reader.readLine()) != null) {
                db.execSQL(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    //////////////////////////////////////////
    // post IDs
    //////////////////////////////////////////
    private ContentValues postValue(Post.PostDBInfo postInfo) {
        // collapsed is stored as 1 or 0, and getPostInfo reads it back as nonzero-means-true.
        ContentValues values = new ContentValues();
        values.put(POST_BOARD, postInfo.box);
        values.put(POST_ID, postInfo.id);
        values.put(POST_COLLAPSED, postInfo.collapsed ? 1 : 0);
        values.put(POST_PAGE, postInfo.page);
        values.put(POST_LAST_READ_ID, postInfo.lastReadId);
        return values;
    }

    /**
     * Wraps the single record in a list so the write path, and its lock, stay in updatePosts.
     */
    public boolean updatePost(Post.PostDBInfo postInfo) {
        List<Post.PostDBInfo> postInfos = new ArrayList<>();
        postInfos.add(postInfo);
        return updatePosts(postInfos);
    }

    public synchronized boolean updatePosts(List<Post.PostDBInfo> posts) {
        SQLiteDatabase db = this.getWritableDatabase();

        // No transaction is opened, so each replace commits on its own; the method returns true
        // whether or not any row was written.
        for (Post.PostDBInfo post : posts) {
            db.replace(POST_TABLE, null, postValue(post));
        }

        db.close();
        return true;
    }

    /**
     * Returns the single saved row for a board and post id, or null when none exists, so callers
     * must treat null as no saved state.
     */
    public synchronized Post.PostDBInfo getPostInfo(String box, String postId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(POST_TABLE,
                        new String[]{POST_BOARD, POST_ID, POST_COLLAPSED, POST_PAGE, POST_LAST_READ_ID},
                        POST_BOARD + "=? AND " + POST_ID + "=?",
                        new String[]{String.valueOf(box), String.valueOf(postId)}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }

        cursor.moveToFirst();

        Post.PostDBInfo postInfo = new Post.PostDBInfo();

        postInfo.box = cursor.getString(0);
        // post_id and last_read_id are INTEGER columns read with getString, so SQLite returns them
        // as decimal text.
        postInfo.id = cursor.getString(1);
        postInfo.collapsed = cursor.getInt(2) != 0;
        postInfo.page = cursor.getInt(3);
        postInfo.lastReadId = cursor.getString(4);

        cursor.close();
        db.close();

        return postInfo;
    }

    //////////////////////////////////////////
    // boards
    //////////////////////////////////////////

    private ContentValues boardValue(BoardInfo boardInfo) {
        ContentValues values = new ContentValues();
        values.put(BOARD_BOARD, boardInfo.board);
        values.put(BOARD_CNNAME, boardInfo.cnName);
        // The type is written as its toString text. Under the column's INTEGER affinity, SQLite
        // keeps non-numeric text as text, and getBoardInfo reads it back with getString for the
        // BoardInfo constructor.
        values.put(BOARD_TYPE, boardInfo.type.toString());
        return values;
    }

    /**
     * replace true overwrites an existing board row; false keeps the stored row and drops the new
     * one.
     */
    public boolean updateBoard(BoardInfo boardInfo, boolean replace) {
        List<BoardInfo> boardInfos = new ArrayList<>();
        boardInfos.add(boardInfo);
        return updateBoards(boardInfos, replace);
    }

    /**
     * Defaults to overwriting existing rows.
     */
    public boolean updateBoards(List<BoardInfo> boards) {
        return updateBoards(boards, true);
    }

    public synchronized boolean updateBoards(List<BoardInfo> boardInfos, boolean replace) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        for (BoardInfo boardInfo : boardInfos) {
            // With replace false, inserting a board name that already exists hits the primary key.
            // insert reports this by returning -1, so the stored row survives and the loop goes
            // on. The whole batch commits in one transaction.
            if (replace) {
                db.replace(BOARD_TABLE, null, boardValue(boardInfo));
            } else {
                try {
                    db.insert(BOARD_TABLE, null, boardValue(boardInfo));
                } catch (Exception e) {
                }
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return true;
    }

    /**
     * Expects the projection order board, cnname, type that both board queries use.
     */
    private BoardInfo getBoardInfo(Cursor cursor) {
        String board = cursor.getString(0);
        String cnName = cursor.getString(1);
        String type = cursor.getString(2);
        return new BoardInfo(board, cnName, type);
    }

    /**
     * Returns every board sorted by board name, or null, not an empty list, when the table is
     * empty.
     */
    public synchronized List<BoardInfo> getBoardInfos() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(BOARD_TABLE,
                        new String[]{BOARD_BOARD, BOARD_CNNAME, BOARD_TYPE},
                        null, null, null, null, BOARD_BOARD, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }

        List<BoardInfo> children = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            children.add(getBoardInfo(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return children;
    }

    /**
     * board is the primary key, so at most one row matches; the result is null when the board is
     * absent.
     */
    public synchronized BoardInfo getBoardInfo(String board) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(BOARD_TABLE,
                        new String[]{BOARD_BOARD, BOARD_CNNAME, BOARD_TYPE},
                        BOARD_BOARD + "=?", new String[]{board}, null, null, null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return null;
        }
        cursor.moveToFirst();
        BoardInfo info = getBoardInfo(cursor);
        cursor.close();
        db.close();

        return info;
    }

    //////////////////////////////////////////
    // dir children
    //////////////////////////////////////////

    private ContentValues dirValue(BoardInfo dir, BoardInfo child) {
        ContentValues values = new ContentValues();
        values.put(DIR_DIR, dir.board);
        values.put(DIR_CHILD, child.board);
        return values;
    }

    /**
     * Makes the stored children of info.board equal to info.getChildren() by diffing, all in one
     * transaction. Links already stored are kept, new ones are inserted, and ones no longer listed
     * are deleted. Example: stored {a, b} and new {b, c}: b is found and removed from the map, c
     * is inserted, and a, left in the map, is deleted.
     */
    public synchronized boolean updateDir(BoardInfo info) {
        List<BoardInfo> children = info.getChildren();
        // A null or empty child list returns false and leaves the stored links untouched, so an
        // empty listing never wipes a directory.
        if (children == null || children.size() == 0)
            return false;

        // Read before the writable handle is opened, since getDirChildren closes its own handle.
        // Java locks are reentrant, so this nested synchronized call does not block.
        List<String> oldChildren = getDirChildren(info.board);
        Map<String, Boolean> map = new HashMap<>();
        for (String dir : oldChildren) {
            map.put(dir, true);
        }

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        for (BoardInfo child : children) {
            if (map.containsKey(child.board)) {
                map.remove(child.board);
                continue;
            }

            db.insert(DIR_TABLE, null, dirValue(info, child));
        }
        // children that are no longer present
        for (String key : map.keySet()) {
            db.delete(DIR_TABLE, DIR_DIR + "=? AND " + DIR_CHILD + "=?", new String[]{info.board, key});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return true;
    }

    /**
     * Groups all links into a map from each directory to its children sorted by name; an empty
     * table gives an empty map.
     */
    public synchronized Map<String, List<String>> getAllDirChildren() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(DIR_TABLE,
                        new String[]{DIR_DIR, DIR_CHILD},
                        null, null, null, null,
                        DIR_DIR + ", " + DIR_CHILD,
                        null);

        String curDir = "";
        List<String> dir = null;
        Map<String, List<String>> dirs = new HashMap<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String dirName = cursor.getString(0);
            String dirChild = cursor.getString(1);
            // Starting a new group whenever dirName changes works only because the query orders
            // rows by dir first, which keeps each directory's rows together.
            if (!dirName.equals(curDir)) {
                curDir = dirName;
                dir = new ArrayList<>();
                dirs.put(dirName, dir);
            }
            dir.add(dirChild);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return dirs;
    }

    /**
     * Returns the child names sorted by name, or an empty list, never null, when the directory has
     * none; updateDir relies on that.
     */
    public synchronized List<String> getDirChildren(String board) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(DIR_TABLE,
                        new String[]{DIR_DIR, DIR_CHILD},
                        DIR_DIR + "=?",
                        new String[]{board},
                        null, null,
                        DIR_CHILD, null);

        List<String> dirs = new ArrayList<>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String child = cursor.getString(1);
            dirs.add(child);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return dirs;
    }

    //////////////////////////////////////////
    // Draft
    //////////////////////////////////////////

    private String toString(PostItem postItem) {
        // Serializes the draft's content as JSON: the three enum fields by name, text fields only
        // when non-null, images as a URL array, and imageIdx. dbid, owner, status, msg and time
        // are left out because draftValue stores them in their own columns. On a JSONException the
        // result is an empty string.
        JSONObject object = new JSONObject();
        String value = "";
        try {
            object.put("sendType", postItem.sendType.toString());
            object.put("sourceType",postItem.sourceType.toString());
            object.put("action", postItem.action.toString());
            if (postItem.title != null) object.put("title", postItem.title);
            if (postItem.content != null) object.put("content", postItem.content);
            if (postItem.recipients != null) object.put("recipients", postItem.recipients);
            if (postItem.box != null) object.put("box", postItem.box);
            if (postItem.user != null) object.put("user", postItem.user);
            if (postItem.id != null) object.put("id", postItem.id);
            JSONArray array = new JSONArray();
            // Only each image's url is kept; fromString rebuilds every Image from that URL alone.
            for (Image image : postItem.images) {
                array.put(image.url);
            }
            object.put("images", array);
            object.put("imageIdx", postItem.imageIdx);
            value = object.toString();
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Fills postItem from JSON written by toString and returns whether it succeeded. sendType,
     * sourceType, action and imageIdx are required, so a missing one makes it return false. Absent
     * text fields leave the item's current values in place.
     */
    private boolean fromString(PostItem postItem, String s) {
        boolean success = false;
        try {
            JSONObject object = new JSONObject(s);
            postItem.sendType = SendManager.PostType.valueOf(object.getString("sendType"));
            postItem.sourceType = SendManager.PostType.valueOf(object.getString("sourceType"));
            postItem.action = SendManager.PostAction.valueOf(object.getString("action"));
            if (object.has("title")) postItem.title = object.getString("title");
            if (object.has("content")) postItem.content = object.getString("content");
            if (object.has("recipients")) postItem.recipients = object.getString("recipients");
            if (object.has("box")) postItem.box = object.getString("box");
            if (object.has("user")) postItem.user = object.getString("user");
            if (object.has("id")) postItem.id = object.getString("id");
            // images is always replaced with a fresh list, left empty if the key is missing, and
            // each URL is passed as both Image arguments.
            postItem.images = new ArrayList<>();
            if (object.has("images")) {
                JSONArray array = object.getJSONArray("images");
                for (int i = 0; i < array.length(); i ++) {
                    String url = array.getString(i);
                    postItem.images.add(new Image(url, url));
                }
            }
            postItem.imageIdx = object.getInt("imageIdx");
            success = true;
        } catch (JSONException e) {
        }
        return success;
    }

    private ContentValues draftValue(PostItem postItem) {
        ContentValues values = new ContentValues();
        // A positive dbid is written explicitly; otherwise the column is left out so insert lets
        // AUTOINCREMENT assign one.
        if (postItem.dbid > 0) {
            values.put(DRAFT_DBID, postItem.dbid);
        }
        values.put(DRAFT_USER, postItem.owner);
        values.put(DRAFT_MSG, postItem.msg);
        values.put(DRAFT_STATUS, postItem.status.toString());
        values.put(DRAFT_TIME, postItem.time);
        values.put(DRAFT_BUNDLE, toString(postItem));
        return values;
    }

    /**
     * Column indexes follow the projection in getDrafts; returns null when the bundle does not
     * parse.
     */
    private PostItem getPostItem(Cursor cursor) {
        PostItem draft = new PostItem();
        draft.dbid = cursor.getInt(0);
        draft.owner = cursor.getString(1);
        if (!fromString(draft, cursor.getString(2)))
            return null;
        draft.status = SendManager.PostStatus.valueOf(cursor.getString(3));
        draft.msg = cursor.getString(4);
        draft.time = cursor.getLong(5);
        return draft;
    }

    public synchronized void addDraft(PostItem draft) {
        ContentValues values = draftValue(draft);

        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        // A dbid of zero or less means not yet stored: the row is inserted and its new id written
        // back, so the next call updates that row. If insert fails it returns -1, dbid becomes -1,
        // and a later call inserts again.
        if (draft.dbid <= 0) {
            draft.dbid = (int) db.insert(DRAFT_TABLE, null, values);
        } else {
            db.update(DRAFT_TABLE, values, DRAFT_DBID + "=?", new String[]{String.valueOf(draft.dbid)});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    public synchronized void removeDraft(PostItem draft) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        // A dbid that was never stored matches no row, so nothing changes.
        db.delete(DRAFT_TABLE, DRAFT_DBID + "=?", new String[]{String.valueOf(draft.dbid)});
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    /**
     * Returns the drafts owned by the given user, in whatever order SQLite yields them, as a list
     * that is empty when none match.
     */
    public synchronized List<PostItem> getDrafts(String id) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor =
                db.query(DRAFT_TABLE,
                        new String[]{DRAFT_DBID, DRAFT_USER, DRAFT_BUNDLE, DRAFT_STATUS, DRAFT_MSG, DRAFT_TIME},
                        DRAFT_USER + "=?",
                        new String[]{String.valueOf(id)}, null, null, null);

        List<PostItem> drafts = new ArrayList<>();
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            return drafts;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PostItem item = getPostItem(cursor);
            // Rows whose bundle fails to parse are left out instead of failing the whole read.
            if (item != null)
                drafts.add(item);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

        return drafts;
    }

}
