/*
 * Shows the info boxes held by the InfoBoxManager singleton as an action-bar drop-down list, and
 * shows the chosen box in a single SimpleBoxFragment. onCreate copies the manager's boxes into
 * mBoxes, which backs the adapter. selectBox then picks the first box with unread items, and the
 * navigation callback passes that box to the fragment's switchBox. While resumed, the activity
 * listens to the manager and redraws the list on updates.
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
import com.dortaza.weism.data.basic.InfoBox;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.fragment.BaseBoxFragment;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.SimpleBoxFragment;

import java.util.ArrayList;
import java.util.List;

public class InfoBoxesActivity extends BaseActivity
        implements ActionBar.OnNavigationListener, InfoBoxManager.InfoBoxListener {
    /**
     * Copy taken once in onCreate and never refilled; adapter rows and navigation positions both
     * index into it.
     */
    private List<Box> mBoxes;
    private BaseAdapter mAdapter;
    private BaseBoxFragment mFragment;

    public static void start(Context context) {
        Intent i = new Intent(context, InfoBoxesActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // reenter is true here, so when the chosen box is already selected it is refreshed instead
        // of selected again.
        selectBox(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment_no_footer);

        setTitle(R.string.tab_friends);

        mBoxes = new ArrayList<Box>();
        mBoxes.addAll(InfoBoxManager.getInstance().getBoxes());

        mAdapter = new BoxListAdapter(this, R.layout.simple_list_item_nav, mBoxes);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(mAdapter, this);
        mFragment = (BaseBoxFragment) FragmentUtils.addFragment(this, R.id.fragment, new FragmentUtils.FragmentFactory() {
            @Override
            public Fragment create() {
                return SimpleBoxFragment.newInstance();
            }
        });

        // Runs after setListNavigationCallbacks so that the selection reaches
        // onNavigationItemSelected and the fragment.
        selectBox(false);
    }

    private void selectBox(boolean reenter) {
        // Defaults to 0, so the first box is chosen when none has unread items. Example: unread
        // counts 0, 3, 5 give index 1. The cast below assumes every Box in the list is an InfoBox.
        int index = 0;
        // pick the first box that has unread items
        for (int i = 0; i < mBoxes.size(); i++) {
            InfoBox box = (InfoBox) mBoxes.get(i);
            if (box.unreads() > 0) {
                index = i;
                break;
            }
        }

        // Selecting the index that is already selected is handled by calling refresh on the
        // fragment directly.
        if (reenter && index == getSupportActionBar().getSelectedNavigationIndex()) {
            mFragment.refresh();
        } else {
            getSupportActionBar().setSelectedNavigationItem(index);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removal in onPause, so the manager holds this listener only while the
        // activity is resumed.
        InfoBoxManager.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        InfoBoxManager.getInstance().removeListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        Box box = mBoxes.get(position);
        mFragment.switchBox(box, true);
        // Clears the title so that only the drop-down shows in the action bar.
        getSupportActionBar().setTitle("");
        return true;
    }

    @Override
    public void onInfoBoxUpdated() {
        // Redraws rows from the same mBoxes; boxes added to the manager later do not appear.
        mAdapter.notifyDataSetChanged();
    }
}
