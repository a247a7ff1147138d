/*
 * Shows one user's profile as a preference screen and lets the viewer mail or message that user,
 * add or remove them as a friend, or pin the box UserManager keeps for them. The user id comes
 * from the arguments, and onResume asks UserManager for the User. If it is below level 3, onResume
 * requests completion, and onComplete later fills the summaries through fillView. The friend list
 * loads in parallel, and onFriendsUpdated sets mFriendsLoaded, which gates the favourite button
 * until the fragment knows whether the user is a friend. The friend listener is dropped in onPause
 * and registered again on resume while the list is still unloaded.
 */
package com.dortaza.weism.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.ComposeActivity;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.activity.UserPostsActivity;
import com.dortaza.weism.controller.BoxMenuHelper;
import com.dortaza.weism.controller.Utils;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.preference.Preference;
import com.dortaza.weism.preference.PreferenceFragment;
import com.dortaza.weism.preference.PreferenceScreen;
import com.dortaza.weism.util.Time;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示用户信息 整个fragment为preference
 */
public class UserInfoFragment extends PreferenceFragment implements StagingObject.StagingListener,
        Preference.OnPreferenceClickListener, View.OnClickListener, UserManager.OnFriendsUpdatedListener {

    /**
     * Argument key under which newInstance stores the user id that onCreate reads back.
     */
    private static final String EXTRA_USER = "extra_user";
    /**
     * Id of the shown user; every UserManager lookup in this fragment goes through it.
     */
    private String mUser;
    /**
     * Stays true after the first onResume, so the profile load runs only once per instance; the
     * friend load repeats on resume until it succeeds.
     */
    private boolean mResumed;
    /**
     * Set true only by a successful onFriendsUpdated. Until then the favourite button is disabled,
     * its click reports a loading error, and resume and refresh keep asking for the list.
     */
    private boolean mFriendsLoaded;
    /**
     * Reassigned whenever the view is created, because the retained fragment outlives its views.
     */
    private ImageView mFavButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the bundle built by newInstance; a fragment created without arguments fails here
        // with a null bundle.
        mUser = getArguments().getString(EXTRA_USER);

        setHasOptionsMenu(true); // 使该fragment可以显示选项菜单
        // Because the instance is kept, mResumed and mFriendsLoaded survive a rotation, so the
        // profile is not fetched again.
        setRetainInstance(true); // 关键！！设置在orientation改变时该fragment不会被销毁

        addPreferencesFromResource(R.xml.user_info);
        mFriendsLoaded = false;
    }

    /**
     * Use this instead of the constructor, so that onCreate finds EXTRA_USER in the arguments.
     */
    public static UserInfoFragment newInstance(String user) {
        final Bundle args = new Bundle();
        args.putString(EXTRA_USER, user);
        final UserInfoFragment f = new UserInfoFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates getLayout(), so fragment_user_info must contain all four button ids
        // looked up below, or findViewById returns null.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        final View btnEmail = view.findViewById(R.id.menu_user_email);
        btnEmail.setOnClickListener(this);
        final View btnMsg = view.findViewById(R.id.menu_user_msg);
        btnMsg.setOnClickListener(this);
        final View btnRefresh = view.findViewById(R.id.menu_user_refresh);
        btnRefresh.setOnClickListener(this);
        mFavButton = (ImageView) view.findViewById(R.id.menu_user_fav);
        mFavButton.setOnClickListener(this);
        // Whether the user is a friend is unknown until the friend list loads, so the button
        // starts disabled unless the list has already loaded.
        mFavButton.setEnabled(mFriendsLoaded);
        if (mFriendsLoaded) {
            updateFavButton();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mResumed) {
            mResumed = true;
            // Registers this fragment as the friend-list listener; onPause removes it again.
            UserManager.getInstance().loadFriends(this, false);
            final User u = UserManager.getInstance().getUser(mUser);
            //如果用户级别小于3（profile），需要加载更多信息
            if (u.level() < 3) {
                showProgress(R.string.content_loading, true);
                // The result arrives in onComplete, which dismisses the progress shown just
                // before.
                u.complete(3, this);
            } else {
                fillView(u);
            }
        } else if (!mFriendsLoaded) {
            // Later resumes retry only the friend list, since onPause unregistered the listener
            // and a result may not have been delivered.
            UserManager.getInstance().loadFriends(this, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops friend-list callbacks while paused, so onFriendsUpdated is not delivered to a
        // fragment that is not in front.
        UserManager.getInstance().removeFriendListener(this);
    }

    @Override
    public void onComplete(long id, Status result, StagingObject obj) {
        // Dismissed on every outcome, matching the showProgress made before each complete call.
        dismissProgress();
        if (result == Status.STATUS_OK) {
            final User u = (User) obj;
            fillView(u);
        } else if (result == Status.STATUS_NETWORK_ERR) {
            showError(R.string.error_net);
        } else {
            showError(R.string.error_unknown);
        }
    }

    /**
     * Collects a summary string per preference key from the User and its profile JSON, then writes
     * those summaries onto the matching preferences and sets the avatar icon.
     */
    private void fillView(final User u) {
        // The completion callback can arrive after the fragment has detached; without an activity,
        // getString below would throw.
        if (getActivity() == null) {
            return;
        }
        final Map<String, String> items = new HashMap<String, String>();
        items.put("user_info_nick", u.nick());
        items.put("user_info_id", u.uid());

        final JSONObject o = u.profile();
        if (o != null) {
            // Every profile field shares one try block. A missing or mistyped field aborts the
            // remaining fields but keeps those already put, plus the nick and id, so the screen is
            // still partly filled.
            try {
                items.put("user_info_qq", o.getString("qq"));
                items.put("user_info_level", o.getString("level"));
                items.put("user_info_post_count", o.getString("post_count"));
                items.put("user_info_login_count", o.getString("login_count"));
                items.put("user_info_lifelevel",
                        getString(R.string.user_info_life_format, o.getString("life"), o.getString("lifelevel")));
                items.put("user_info_score_user", o.getString("score_user"));
                items.put("user_info_last_login_ip", o.getString("last_login_ip"));
                // The JSON holds seconds and Time.fullFormat is given milliseconds: 90 becomes
                // 90000.
                items.put("user_info_last_login_time", Time.fullFormat(o.getLong("last_login_time") * 1000L));
                if (o.getBoolean("is_online")) {
                    items.put("user_info_status", Html.fromHtml(o.getString("status")).toString());
                } else {
                    items.put("user_info_status", getString(R.string.user_not_online));
                }
                final String plans = o.getString("plans");
                // The profile marks an empty plan with the literal text "false" rather than a
                // boolean.
                if (plans.equals("false")) {
                    items.put("user_info_plans", getString(R.string.user_no_plans));
                } else {
                    // HTML is stripped, then runs of newlines collapse to one, so "a\n\n\nb"
                    // becomes "a\nb".
                    items.put("user_info_plans", Html.fromHtml(plans).toString().replaceAll("\n+", "\n"));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        final PreferenceScreen screen = getPreferenceScreen();
        // Only the post-count preference is clickable; it must exist in user_info.xml or this line
        // fails.
        Preference p = screen.findPreference("user_info_post_count");
        p.setOnPreferenceClickListener(this);
        // Walks only the screen's direct children. Keys missing from the map keep the summary they
        // already had.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            p = screen.getPreference(i);
            final String key = p.getKey();
            final String item = items.get(key);
            if (item != null) {
                p.setSummary(item);
            }
        }
        // Uses the remote avatar when the user has a URL, otherwise a default chosen by Utils for
        // this user.
        p = screen.findPreference("user_info_id");
        if (p != null) {
            if (u.avatarUrl() != null) {
                p.setIconUrl(u.avatarUrl());
            } else {
                p.setIcon(Utils.getUserDefaultAvatar(u));
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_user_info;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        if (p.getKey().equals("user_info_post_count")) {
            // Opens the list of posts by the shown user; returning true marks the click as
            // handled.
            UserPostsActivity.start(getActivity(), mUser);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Looked up for every click, though only the favourite and refresh branches use it.
        final User u = UserManager.getInstance().getUser(mUser);
        switch (v.getId()) {
        case R.id.menu_user_email:
            ComposeActivity.startMailUser(getActivity(), mUser, "", "");
            break;
        case R.id.menu_user_msg:
            ComposeActivity.startMsgUser(getActivity(), mUser, "", "");
            break;
        case R.id.menu_user_fav: {
            // Whether to add or delete is decided from isMyFriend, so nothing is done until the
            // friend list has loaded.
            if (!mFriendsLoaded) {
                showError(R.string.error_loading);
                break;
            }
            final String user = mUser;
            // Captured once, so the dialog text, progress text, request and success message all
            // agree even if the friend state changes while the dialog is open.
            final boolean addMode = !u.isMyFriend();
            final UserInfoFragment fragment = this;
            final Dialog dia = createDialog(
                    getString(
                            addMode ? R.string.confirm_add_friend
                                    : R.string.confirm_del_friend, mUser),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Shower) fragment).showProgress(
                                    addMode ? R.string.progress_add_friend
                                            : R.string.progress_del_friend,
                                    true);
                            // Maps each Status to a message; only success redraws the favourite
                            // icon from the updated friend state.
                            final UserManager.OnFriendUpdatedListener listener =
                                    new UserManager.OnFriendUpdatedListener() {
                                        @Override
                                        public void onFriendUpdated(Status status, String uid) {
                                            ((Shower) fragment).dismissProgress();
                                            if (status == Status.STATUS_OK) {
                                                ((Shower) fragment).showError(addMode ?
                                                        R.string.progress_add_friend_success
                                                        : R.string.progress_del_friend_success);
                                                updateFavButton();
                                            } else if (status == Status.STATUS_NETWORK_ERR) {
                                                ((Shower) fragment).showError(R.string.error_net);
                                            } else if (status == Status.STATUS_NOT_EXISTS) {
                                                ((Shower) fragment).showError(
                                                        R.string.error_user_not_exist);
                                            } else if (status == Status.STATUS_ALREADY_EXISTS) {
                                                ((Shower) fragment).showError(
                                                        R.string.error_already_friend);
                                            } else {
                                                ((Shower) fragment).showError(R.string.error_unknown);
                                            }
                                        }
                                    };
                            // The id is read from the final copy made before the dialog, since the
                            // request runs inside the dialog callback.
                            if (addMode) {
                                UserManager.getInstance().addFriend(user, listener);
                            } else {
                                UserManager.getInstance().delFriend(user, listener);
                            }
                        }
                    });
            dia.show();
            break;
        }
        case R.id.menu_user_refresh:
            // Reloads the profile through onComplete, this time passing true as a third argument,
            // and retries the friend list if it never loaded.
            showProgress(R.string.content_loading, true);
            u.complete(3, this, true);
            if (!mFriendsLoaded) {
                UserManager.getInstance().loadFriends(this, false);
            }
            break;
        }
    }

    @Override
    public void onFriendsUpdated(Status status, List<User> friends) {
        if (status == Status.STATUS_OK) {
            // Enables the button that onCreateView left disabled, then sets its icon from the
            // now-known friend state.
            mFriendsLoaded = true;
            mFavButton.setEnabled(true);
            updateFavButton();
        } else if (status == Status.STATUS_NETWORK_ERR) {
            // Failures leave mFriendsLoaded false, so the next resume or refresh asks again.
            showError(R.string.error_net);
        } else if (status == Status.STATUS_NOT_EXISTS) {
            showError(R.string.error_user_not_exist);
        } else if (status == Status.STATUS_ALREADY_EXISTS) {
            showError(R.string.error_already_friend);
        } else {
            showError(R.string.error_unknown);
        }
    }

    /**
     * Needs mFavButton, so it may only run once a view has been created; the icon follows
     * isMyFriend.
     */
    private void updateFavButton() {
        final User u = UserManager.getInstance().getUser(mUser);
        if (u.isMyFriend()) {
            mFavButton.setImageResource(R.drawable.btn_is_fav);
        } else {
            mFavButton.setImageResource(R.drawable.btn_is_non_fav);
        }
    }

    /**
     * May return null when the user has no box; both menu methods check for that.
     */
    private Box getCurrentBox() {
        return UserManager.getInstance().getBox(mUser);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // 是否pin已经固定了的board
        final Box b = getCurrentBox();
        final MenuItem mp = menu.findItem(R.id.menu_pin);
        // The pin item is offered only when a box exists and is not already pinned.
        mp.setVisible(b != null && !UserManager.getInstance().isBoxPined(b));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.menu_pin) { // 固定不可删除的board
            final Box b = getCurrentBox();
            if (b != null) {
                // Passes the hosting activity as a Shower, so it must implement that type.
                BoxMenuHelper.handlePin((Shower) getActivity(), b);
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
