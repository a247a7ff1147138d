/*
 * Opens the search screen: startSearch puts the optional board, user and keyword into intent
 * extras, and onCreate reads them back, turns missing ones into empty strings and passes them to a
 * SearchFragment.
 */
package com.dortaza.weism.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.SearchFragment;

public class SearchActivity extends BaseActivity {
    private static final String EXTRA_BOARD = "extra_board";
    private static final String EXTRA_KEYWORD = "extra_keyword";
    private static final String EXTRA_USER = "extra_user";

    /**
     * Starts a search with every field empty.
     */
    public static void startSearch(Context context) {
        startSearch(context, null, null, null);
    }

    /**
     * A null argument is left out of the intent, which onCreate treats the same as an empty
     * string.
     */
    public static void startSearch(Context context, String board, String user, String keyword) {
        Intent in = new Intent(context, SearchActivity.class);
        if (board != null) {
            in.putExtra(EXTRA_BOARD, board);
        }
        if (user != null) {
            in.putExtra(EXTRA_USER, user);
        }
        if (keyword != null) {
            in.putExtra(EXTRA_KEYWORD, keyword);
        }
        context.startActivity(in);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Intent i = getIntent();
        String board = i.getStringExtra(EXTRA_BOARD);
        String user = i.getStringExtra(EXTRA_USER);
        String keyword = i.getStringExtra(EXTRA_KEYWORD);
        // Swaps null for an empty string so SearchFragment.newInstance never receives null.
        if (board == null) {
            board = "";
        }
        if (user == null) {
            user = "";
        }
        if (keyword == null) {
            keyword = "";
        }
        // The anonymous factory can only capture final locals, hence these copies.
        final String finalBoard = board;
        final String finalUser = user;
        final String finalKeyword = keyword;
        FragmentUtils.addFragment(this, R.id.fragment, new FragmentUtils.FragmentFactory() {
            @Override
            public Fragment create() {
                return SearchFragment.newInstance(finalBoard, finalUser, finalKeyword);
            }
        });
    }
}
