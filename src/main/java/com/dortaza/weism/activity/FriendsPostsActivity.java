/*
 * Lets the user browse posts friend by friend. The action bar's list navigation holds one box per
 * friend, and picking an entry switches the single SimpleBoxFragment to that box. Friends are
 * requested on every resume, and the listener is removed on pause. A failed load or an empty
 * friend list shows an error and closes the activity.
 */
package com.dortaza.weism.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.BaseAdapter;

import com.dortaza.weism.R;
import com.dortaza.weism.adapter.BoxListAdapter;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.fragment.BaseBoxFragment;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.SimpleBoxFragment;

import java.util.ArrayList;
import java.util.List;

public class FriendsPostsActivity extends BaseActivity implements UserManager.OnFriendsUpdatedListener,
        ActionBar.OnNavigationListener {

    private BaseBoxFragment mFragment;

    private BaseAdapter mAdapter;

    /**
     * Backs the navigation adapter; it is rebuilt in place so the adapter keeps pointing at the
     * same list.
     */
    private List<Box> mBoxes;

    public static void start(Context context) {
        Intent intent = new Intent(context, FriendsPostsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment_no_footer);
        setTitle(R.string.tab_friends);

        mBoxes = new ArrayList<Box>();
        mAdapter = new BoxListAdapter(this, R.layout.simple_list_item_nav, mBoxes);
        ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        bar.setListNavigationCallbacks(mAdapter, this);


        mFragment = (BaseBoxFragment) FragmentUtils.addFragment(this, R.id.fragment,
                new FragmentUtils.FragmentFactory() {
                    @Override
                    public Fragment create() {
                        return SimpleBoxFragment.newInstance();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity as the listener; onPause removes it so no update is delivered while
        // the activity is paused.
        UserManager.getInstance().loadFriends(this, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UserManager.getInstance().removeFriendListener(this);
    }

    @Override
    public void onFriendsUpdated(Status s, List<User> users) {
        if (s != Status.STATUS_OK) {
            showError(R.string.load_friends_fail);
            finish();
        } else {
            // do you have any friend?
            if (users.size() == 0) {
                showError(R.string.empty_friends);
                finish();
            } else {
                // Cleared before refilling so that a reload on a later resume does not add
                // duplicate entries.
                mBoxes.clear();
                for (User user : users) {
                    // One box per user, in the order the users were delivered.
                    Box box = UserManager.getInstance().getBox(user);
                    mBoxes.add(box);
                }

                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The position indexes mBoxes directly, because the navigation adapter was built over this
        // same list.
        Box box = mBoxes.get(itemPosition);
        mFragment.switchBox(box, false);
        ActionBar bar = getSupportActionBar();
        // The title is blanked so that only the navigation list names the friend being shown.
        bar.setTitle("");
        return true;
    }
}
