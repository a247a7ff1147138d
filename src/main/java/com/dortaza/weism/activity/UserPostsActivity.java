package com.dortaza.weism.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.fragment.BaseBoxFragment;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.SimpleBoxFragment;

/**
 * Lists one user's posts: the user's UserReplyBox shown in a box fragment.
 */
public class UserPostsActivity extends BaseActivity {
    private static final String EXTRA_USER = "extra_user";

    public static void start(Context context, String user) {
        Intent intent = new Intent(context, UserPostsActivity.class);
        intent.putExtra(EXTRA_USER, user);
        context.startActivity(intent);
    }

    private BaseBoxFragment mFragment;
    private String mUser;

    /**
     * The box is switched in only on the first onResume, after the fragment is attached.
     */
    private boolean mInited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment_no_footer);

        mUser = getIntent().getStringExtra(EXTRA_USER);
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
        if (!mInited) {
            mInited = true;
            mFragment.switchBox(UserManager.getInstance().getBox(mUser), false);
        }
    }
}
