/*
 * Holds a single shared registry of action entries, created when the class is initialized. The
 * constructor maps each GOTO_ id to an anonymous GotoBox whose display name comes from string
 * resources and whose go opens a screen, switches a view or theme, logs out, or quits. Callers
 * look up an entry with getBox or list all of them with getBoxes, then call go with a Context.
 * Several actions cast that Context to NewMainActivity, and logout casts it to Activity, so go
 * must be called from a context of the matching type.
 */
package com.dortaza.weism.data.misc;

import android.app.Activity;
import android.content.Context;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.ComposeActivity;
import com.dortaza.weism.activity.DraftsActivity;
import com.dortaza.weism.activity.NewMainActivity;
import com.dortaza.weism.activity.SearchActivity;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.Intenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GotoManager {
    public final static String GOTO_COMPOSE = "goto_compose";
    public final static String GOTO_ALL_BOARDS = "goto_allboards";
    public final static String GOTO_ALL_CATEGORIES = "goto_allcategories";
    public final static String GOTO_SEARCH = "goto_search";
    public final static String GOTO_DRAFT = "goto_draft";
    public final static String GOTO_LOGOUT = "goto_logout";
    public final static String GOTO_QUIT = "goto_quit";
    public final static String GOTO_THEME = "goto_theme";

    /**
     * Keyed by the GOTO_ constants; each box's id is the same string as its key, and getBox
     * returns null for any other id.
     */
    private Map<String, GotoBox> mBoxes;

    private GotoManager() {
        mBoxes = new HashMap<>();
        mBoxes.put(GOTO_ALL_BOARDS, new GotoBox(GOTO_ALL_BOARDS,
                App.getCurrentApplication().getString(R.string.square_all_boards)) {
            @Override
            public void go(Context context) {
                // The context must be a NewMainActivity, or the cast throws ClassCastException;
                // the same holds for the quit and theme entries.
                NewMainActivity activity = (NewMainActivity) context;
                activity.showFooterMenu(R.id.menu_all_boards);
            }
        });
        mBoxes.put(GOTO_ALL_CATEGORIES, new GotoBox(GOTO_ALL_CATEGORIES,
                App.getCurrentApplication().getString(R.string.square_all_categories)) {
            @Override
            public void go(Context context) {
                NewMainActivity activity = (NewMainActivity) context;
                activity.showFooterMenu(R.id.menu_all_categories);
            }
        });
        mBoxes.put(GOTO_SEARCH, new GotoBox(GOTO_SEARCH,
                App.getCurrentApplication().getString(R.string.search_title_default)) {
            @Override
            public void go(Context context) {
                SearchActivity.startSearch(context);
            }
        });
        mBoxes.put(GOTO_LOGOUT, new GotoBox(GOTO_LOGOUT,
                App.getCurrentApplication().getString(R.string.more_settings_logout)) {
            @Override
            public void go(Context context) {
                // The logout result is ignored. The activity is finished and the login screen
                // started straight away, without waiting for logout to complete.
                UserManager.getInstance().logout(new UserManager.OnLoginCompleteListener() {
                    @Override
                    public void onLoginComplete(Status status, String data) {
                    }
                });
                Activity activity = (Activity) context;
                activity.finish();
                Intenter.startLogin(activity, true);
            }
        });
        mBoxes.put(GOTO_COMPOSE, new GotoBox(GOTO_COMPOSE,
                App.getCurrentApplication().getString(R.string.compose)) {
            @Override
            public void go(Context context) {
                // Opens the compose screen with all three string arguments empty.
                ComposeActivity.startPost(context, "", "", "");
            }
        });
        mBoxes.put(GOTO_QUIT, new GotoBox(GOTO_QUIT,
                App.getCurrentApplication().getString(R.string.goto_quit)) {
            @Override
            public void go(Context context) {
                NewMainActivity activity = (NewMainActivity) context;
                activity.exit();
            }
        });
        mBoxes.put(GOTO_DRAFT, new GotoBox(GOTO_DRAFT,
                App.getCurrentApplication().getString(R.string.goto_draft)) {
            @Override
            public void go(Context context) {
                DraftsActivity.start(context);
            }
        });
        mBoxes.put(GOTO_THEME, new GotoBox(GOTO_THEME,
                App.getCurrentApplication().getString(R.string.goto_theme)) {
            @Override
            public void go(Context context) {
                NewMainActivity activity = (NewMainActivity) context;
                activity.switchTheme();
            }
        });
    }

    public static GotoManager getInstance() {
        return sInstance;
    }

    /**
     * Created during class initialization, so the constructor's resource lookups need the
     * application to be available by the first use of GotoManager.
     */
    static private GotoManager sInstance = new GotoManager();

    public GotoBox getBox(String id) {
        return mBoxes.get(id);
    }

    public List<Box> getBoxes() {
        // A fresh list is returned, so callers can change it without touching the map. The order
        // follows HashMap iteration, not the order in which entries were put.
        List<Box> list = new ArrayList<>(mBoxes.values());

        return list;
    }
}
