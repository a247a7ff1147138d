/*
 * Screen holding a single UsersFragment whose root comes from the "extra_root" intent extra, or
 * "_ALL_" when that extra is absent.
 */
package com.dortaza.weism.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.UsersFragment;

public class AllUsersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment_no_footer);
        initData();
    }

    private void initData() {
        String intent_root = getIntent().getStringExtra("extra_root");

        if (intent_root == null) {
            intent_root = "_ALL_";
        }
        // The final copy exists only so the anonymous factory below can capture the chosen root.
        final String root = intent_root;

        FragmentUtils.addFragment(this,
                                  R.id.fragment,
                                  new FragmentUtils.FragmentFactory() {
            @Override
            public Fragment create() {
                return UsersFragment.newInstance(root, 0, "", "");
            }
        });
    }
}
