/*
 * Shows one board, directory or favourites folder in a fragment chosen from the board's type. For
 * plain boards it also adds a footer that switches the fragment between four listing modes. The
 * board name comes from an extra or, failing that, from the last segment of the launching URI.
 * onCreate builds the fragment and footer, and the first onResume selects the mode named in the
 * intent. Each mode's Box is built on first use and cached in mBoxes, so later switches reuse it;
 * footer taps, matching menu items and flings on the footer all end in selectMode, nextScreen or
 * refresh on the same fragment.
 */
package com.dortaza.weism.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardManager;
import com.dortaza.weism.data.posts.TermModeBoard;
import com.dortaza.weism.data.posts.TopModeBoard;
import com.dortaza.weism.fragment.BaseBoxFragment;
import com.dortaza.weism.fragment.FavBoardFragment;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.SimpleBoxFragment;
import com.dortaza.weism.fragment.SysBoardFragment;

import java.util.List;

public class BoardActivity extends BaseActivity implements View.OnClickListener {
    /**
     * MODE_COUNT is a sentinel: its ordinal, 4, sizes mBoxes, so only the four modes before it
     * have a cache slot.
     */
    public static enum Mode {
        MODE_NORMAL, MODE_G, MODE_M, MODE_TOP, MODE_COUNT
    }

    private static final String EXTRA_BOARD = "extra_board";
    private static final String EXTRA_MODE = "extra_mode";

    public static void start(Context context, BoardInfo info) {
        start(context, info.board);
    }

    /**
     * The mode travels as its enum constant name, which onResume turns back into a Mode with
     * Mode.valueOf.
     */
    public static void start(Context context, String board, Mode mode) {
        Intent intent = new Intent(context, BoardActivity.class);
        intent.putExtra(EXTRA_BOARD, board);
        intent.putExtra(EXTRA_MODE, mode.toString());
        context.startActivity(intent);
    }

    public static void start(Context context, String board) {
        start(context, board, Mode.MODE_NORMAL);
    }

    private BaseBoxFragment mFragment;
    private BoardInfo mInfo;

    private View mFooter;
    /**
     * Indexed by Mode.ordinal(); a null slot means that mode's Box has not been built yet.
     */
    private Box[] mBoxes = new Box[Mode.MODE_COUNT.ordinal()];

    /**
     * Set once the initial mode has been chosen, so onResume selects it only on the first resume;
     * non-board types set it up front because they have no modes.
     */
    private boolean mInited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);

        Intent intent = getIntent();
        String board = intent.getStringExtra(EXTRA_BOARD);
        // Fall back to the last path segment of a view URI
        if (board == null && intent.getData() != null) {
            List<String> tmp = intent.getData().getPathSegments();
            if (tmp.size() > 0) {
                board = tmp.get(tmp.size() - 1);
            }
        }
        // Copied into a final local so the anonymous factory below can capture it.
        final String finalBoard = board;
        final BoardInfo info = BoardInfoManager.getInstance().getOrCreateBoardInfo(finalBoard);
        mFragment = (BaseBoxFragment) FragmentUtils.addFragment(this, R.id.fragment, new FragmentUtils.FragmentFactory() {

            @Override
            public Fragment create() {
                SimpleBoxFragment fragment = null;
                // Board, directory and favourites types each get their own fragment class; any
                // other type makes the factory return null.
                switch (info.type) {
                case TYPE_BOARD:
                    fragment = SimpleBoxFragment.newInstance();
                    break;
                case TYPE_DIR:
                    fragment = SysBoardFragment.newInstance(finalBoard);
                    break;
                case TYPE_FAV:
                    fragment = FavBoardFragment.newInstance(finalBoard);
                    break;
                }
                return fragment;
            }
        });
        // With no fragment to show, the activity closes instead of running with a null mFragment.
        if (mFragment == null) {
            finish();
            return;
        }

        // The fragment contributes no menu items of its own; mode items are handled by this
        // activity's onOptionsItemSelected.
        mFragment.setHasOptionsMenu(false);
        mInfo = info;
        if (info.type == BoardInfo.Type.TYPE_BOARD) {
            // A fling on any footer button refreshes the list
            mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    mFragment.refresh();
                    return true;
                }
            });

            // The same listener is put on every footer button; the detector's result decides
            // whether a touch is consumed, and events it does not consume still reach the button's
            // click listener.
            View.OnTouchListener listener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return mGestureDetector.onTouchEvent(event);
                }
            };

            mFooter = findViewById(R.id.menu_footer);

            mFooter.findViewById(R.id.menu_board_g).setOnClickListener(this);
            mFooter.findViewById(R.id.menu_board_g).setOnTouchListener(listener);

            mFooter.findViewById(R.id.menu_board_m).setOnClickListener(this);
            mFooter.findViewById(R.id.menu_board_m).setOnTouchListener(listener);

            mFooter.findViewById(R.id.menu_board_top).setOnClickListener(this);
            mFooter.findViewById(R.id.menu_board_top).setOnTouchListener(listener);

            mFooter.findViewById(R.id.menu_board_normal).setOnClickListener(this);
            mFooter.findViewById(R.id.menu_board_normal).setOnTouchListener(listener);

            mFooter.findViewById(R.id.menu_box_next_screen).setOnClickListener(this);
            mFooter.findViewById(R.id.menu_box_next_screen).setOnTouchListener(listener);

            // The normal-mode button doubles as the board's display name and is hidden when that
            // name is empty.
            TextView bottomBoardName = (TextView) findViewById(R.id.menu_board_normal);
            if (info.cnName.isEmpty()) {
                bottomBoardName.setVisibility(View.GONE);
            } else {
                bottomBoardName.setText(info.cnName);
            }
        } else {
            // Directories and favourites have no modes, so the footer is hidden and mInited is set
            // to skip mode selection in onResume.
            mFooter = findViewById(R.id.menu_footer);
            mFooter.setVisibility(View.GONE);
            mInited = true;
        }
    }

    private GestureDetector mGestureDetector;

    @Override
    protected void onResume() {
        super.onResume();
        if (!mInited) {
            mInited = true;
            Mode mode = Mode.MODE_NORMAL;
            // A missing or empty extra keeps MODE_NORMAL; a non-empty value must be a Mode
            // constant name, or valueOf throws IllegalArgumentException.
            String modeString = getIntent().getStringExtra(EXTRA_MODE);
            if (!TextUtils.isEmpty(modeString)) {
                mode = Mode.valueOf(modeString);
            }
            selectMode(mode);
        }
    }

    private void selectMode(Mode mode) {
        // Example: MODE_TOP has ordinal 3, so its TopModeBoard is built on the first tap and
        // stored in mBoxes[3]; later taps reuse that same object.
        Box box = mBoxes[mode.ordinal()];
        if (box == null) {
            switch (mode) {
            case MODE_NORMAL:
                // Normal mode fetches the board's Box from BoardManager, keyed by the BoardInfo
                // for mInfo.board, instead of constructing a new one.
                box = BoardManager.getInstance().getBoard(
                        BoardInfoManager.getInstance().getOrCreateBoardInfo(mInfo.board));
                break;
            case MODE_TOP:
                box = new TopModeBoard(mInfo.board);
                break;
            case MODE_M:
                // MODE_M and MODE_G both build a TermModeBoard, passing 3 and 1 respectively.
                box = new TermModeBoard(mInfo.board, 3);
                break;
            case MODE_G:
                box = new TermModeBoard(mInfo.board, 1);
                break;
            }
            mBoxes[mode.ordinal()] = box;
        }
        // The cached or new Box replaces what the fragment shows, with false as the second
        // argument for every mode.
        mFragment.switchBox(box, false);
    }

    @Override
    public void onClick(View v) {
        handleMenu(v.getId());
    }

    /**
     * Shared by footer clicks and options items: the four mode ids pick a mode, and next-screen
     * asks the fragment to advance with argument 0.
     */
    private void handleMenu(int id) {
        switch (id) {
        case R.id.menu_board_normal:
            selectMode(Mode.MODE_NORMAL);
            break;
        case R.id.menu_board_top:
            selectMode(Mode.MODE_TOP);
            break;
        case R.id.menu_board_m:
            selectMode(Mode.MODE_M);
            break;
        case R.id.menu_board_g:
            selectMode(Mode.MODE_G);
            break;
        case R.id.menu_box_next_screen:
            mFragment.nextScreen(0);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Only the four mode ids are routed to handleMenu; every other item, including
        // next-screen, falls through to the base class.
        switch (item.getItemId()) {
        case R.id.menu_board_normal:
        case R.id.menu_board_top:
        case R.id.menu_board_m:
        case R.id.menu_board_g:
            handleMenu(item.getItemId());
            break;
        default:
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
