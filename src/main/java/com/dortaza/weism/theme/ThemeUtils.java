/*
 * Maps the stored theme preference to a style resource, restarts an activity when that style has
 * changed, and flips the stored preference between light and dark. getTheme picks a style from a
 * table indexed first by theme and then by target. checkAndReload compares getTheme's result with
 * the style the activity was created with.
 */
package com.dortaza.weism.theme;

import android.app.Activity;
import android.content.Intent;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.GlobalBoxRegistry;

public class ThemeUtils {
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    public static final int THEME_MAX = 2;

    public static final int THEME_TARGET_BASE = 0;
    public static final int THEME_TARGET_MAX = 1;

    private static final int[] THEME_LIGHTS = new int[]{
            R.style.ThemeLight
    };

    private static final int[] THEME_DARKS = new int[]{
            R.style.ThemeDark
    };

    /**
     * Rows are indexed by theme constant and columns by target constant, so each row needs
     * THEME_TARGET_MAX entries.
     */
    private static final int[][] THEMES = new int[][]{
            THEME_LIGHTS,
            THEME_DARKS
    };

    /**
     * A target or stored theme at or above its max falls back to the base target and the light
     * theme; e.g. a stored theme of 5 yields R.style.ThemeLight.
     */
    public static final int getTheme(int target) {
        int theme = App.preferences().getTheme();
        if (target >= THEME_TARGET_MAX) {
            target = THEME_TARGET_BASE;
        }
        if (theme >= THEME_MAX) {
            theme = THEME_LIGHT;
        }
        return THEMES[theme][target];
    }

    /**
     * The activity must implement Shower or the cast throws. oldTheme is a style id as returned by
     * getTheme. On a change the activity's own intent is relaunched without animation, carrying
     * the box's registry id under "extra_box", and this instance finishes.
     */
    public static void checkAndReload(Activity activity, int target, int oldTheme, Box box) {
        int theme = getTheme(target);
        if (theme != oldTheme) {
            ((Shower) activity).showProgress(R.string.theme_switching, true);
            Intent intent = activity.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (box != null) {
                intent.putExtra("extra_box", GlobalBoxRegistry.getGlobalId(box));
            }
            activity.startActivity(intent);
            activity.finish();
        }
    }

    public static int switchTheme() {
        int theme = App.preferences().getTheme();
        // Any stored value other than light becomes light.
        theme = theme == THEME_LIGHT ? THEME_DARK : THEME_LIGHT;
        App.preferences().setTheme(theme);
        App.preferences().save();
        return theme;
    }
}
