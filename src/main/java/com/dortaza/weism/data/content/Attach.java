/*
 * Holds one attachment's name and size text plus its location, either a direct URL or a board and
 * two ids. Each constructor sets only one of these sources. getLink returns the URL when present
 * and otherwise asks SmthHelper.getAttachUrl to build one; getHref wraps that link in an anchor
 * titled with name and size.
 */
package com.dortaza.weism.data.content;

import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.util.StringUtils;

public class Attach {
    String name;
    String sizeStr;
    String board;
    String id1;
    String id2;

    String url;


    public Attach(String name, String url, String sizeStr) {
        this.id2 = this.id1 = this.board = null;
        this.sizeStr = sizeStr;
        this.name = name;

        this.url = url;
    }

    public Attach(String board, String id1, String id2, String name, String sizeStr) {
        this.board = board;
        this.id1 = id1;
        this.id2 = id2;
        this.name = name;
        this.sizeStr = sizeStr;
        // A null url makes getLink build the address from board, id1 and id2.
        this.url = null;
    }

    public String name() {
        return name;
    }

    public String sizeStr() {
        return sizeStr;
    }

    public String board() {
        return board;
    }

    public String getLink() {
        return url == null ? SmthHelper.getAttachUrl(board, id1, id2) : url;
    }

    public String getHref() {
        // For example, name "a.jpg" and size "12KB" give the title "a.jpg(12KB)".
        String title = String.format("%s(%s)", name, sizeStr);
        return StringUtils.makeHref(title, getLink());
    }
}
