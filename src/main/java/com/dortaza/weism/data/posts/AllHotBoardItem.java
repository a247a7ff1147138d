/*
 * Represents one section of the hot list: its id and box are both the section id, and its title
 * holds the position string. update_(3) is called at construction, and fetch makes no request and
 * returns 0.
 */
package com.dortaza.weism.data.posts;

import com.dortaza.weism.data.basic.BaseBoxItem;

import java.util.List;

public class AllHotBoardItem extends BaseBoxItem {


    private List<Post> list;
    public List<Post> list() { return list; }
    public AllHotBoardItem(String boxID, String position, List<Post> list) {
        super(boxID, boxID, null, position, 0);
        this.list = list;

        update_(3);
    }

    @Override
    protected long fetch(int level) {
        return 0;
    }

}
