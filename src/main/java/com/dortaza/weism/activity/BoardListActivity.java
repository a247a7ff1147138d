/*
 * Opens a list of boards rooted at a directory name passed as an extra and hands that root to
 * BoardListFragment. A missing extra defaults to "_ALL_", and "_FAVORITES_" is first turned into
 * the root favourites board's name.
 */
package com.dortaza.weism.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.dortaza.weism.R;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.fragment.BoardListFragment;
import com.dortaza.weism.fragment.FragmentUtils;

public class BoardListActivity extends BaseActivity {
    public static void start(Context context, String dir) {
        Intent intent = new Intent(context, BoardListActivity.class);
        intent.putExtra("extra_root", dir);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment_no_footer);
        initData();
    }

    private void initData() {
        String root = getIntent().getStringExtra("extra_root");
        if (root == null) {
            root = "_ALL_";
        } else if (root.equals("_FAVORITES_")) {
            root = BoardInfo.getRootFavBoardInfo().board;
        }
        // Final copy so the anonymous factory can capture the resolved root.
        final String rootDir = root;
        FragmentUtils.addFragment(this, R.id.fragment, new FragmentUtils.FragmentFactory() {

            @Override
            public Fragment create() {
                return BoardListFragment.newInstance(rootDir);
            }
        });
    }

    /**
     * Returns true whatever the base class returns, so the options menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
}
