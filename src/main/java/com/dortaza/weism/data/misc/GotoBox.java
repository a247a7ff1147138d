/*
 * Provides a Box that stands for an action rather than a list of items. It reports TYPE_GOTO,
 * shows its name and a directions icon, returns null from list, next and prev, and returns 0 from
 * append and prepend. Subclasses supply go(Context), which carries out the action for that entry.
 */
package com.dortaza.weism.data.misc;

import android.content.Context;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;

import java.util.List;

public abstract class GotoBox implements Box {
    private String id;
    private String name;

    public GotoBox(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String boxId() {
        return this.id;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public CharSequence getDisplayLine() {
        return name();
    }

    /**
     * No request is made and the listener is never called; 0 is returned as the sequence, and
     * prepend behaves the same way.
     */
    @Override
    public long append(OnBoxActionListener listener) {
        return 0;
    }

    @Override
    public long prepend(OnBoxActionListener listener) {
        return 0;
    }

    @Override
    public boolean isEnd() {
        return false;
    }

    @Override
    public List list() {
        return null;
    }

    @Override
    public boolean delete(Object t) {
        return false;
    }

    @Override
    public boolean supportLoadMore() {
        return false;
    }

    @Override
    public Type type() {
        return Type.TYPE_GOTO;
    }

    @Override
    public int getDisplayIcon(boolean light) {
        return light ?
                R.drawable.ic_action_directions
                : R.drawable.ic_action_directions_dark;
    }

    @Override
    public Object next(Object t) {
        return null;
    }

    @Override
    public Object prev(Object t) {
        return null;
    }

    @Override
    public boolean isCompact() {
        return false;
    }

    abstract public void go(Context context);
}
