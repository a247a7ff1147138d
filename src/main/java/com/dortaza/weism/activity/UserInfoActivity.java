package com.dortaza.weism.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dortaza.weism.R;
import com.dortaza.weism.fragment.FragmentUtils;
import com.dortaza.weism.fragment.UserInfoFragment;

import java.util.List;

/**
 * Shows one user's profile. The user comes from the extra, or from the last path segment of a
 * weism://com.dortaza.weism/user/<id> link.
 */
public class UserInfoActivity extends BaseActivity {
    private static final String EXTRA_USER = "extra_user";

    public static void start(Context context, String id) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra(EXTRA_USER, id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_fragment_no_footer);

        Intent intent = getIntent();
        String user = intent.getStringExtra(EXTRA_USER);
        // Fall back to the last path segment of a view URI
        if (user == null && intent.getData() != null) {
            List<String> tmp = intent.getData().getPathSegments();
            if (tmp.size() > 0) {
                user = tmp.get(tmp.size() - 1);
            }
        }
        // Without a user there is nothing to show.
        if (user == null) {
            finish();
            return;
        }
        setTitle(getString(R.string.user_title_format, user));

        final String finalUser = user;
        FragmentUtils.addFragment(this, R.id.fragment, new FragmentUtils.FragmentFactory() {
            @Override
            public Fragment create() {
                return UserInfoFragment.newInstance(finalUser);
            }
        });
    }
}
