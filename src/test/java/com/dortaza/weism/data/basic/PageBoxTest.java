/*
 * Exercises the paging bookkeeping of HeaderRefreshBox through Pages, a minimal subclass with a
 * page size of two whose no-argument append and prepend return 0, so only the methods that take a
 * ready page do work. The tests cover a short page ending the box, explicit first and last pages
 * steering next and prev, and a header page replacing the whole list.
 */
package com.dortaza.weism.data.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Board, thread and info box lists page with these rules (jobs 13, 16, 39). */
public class PageBoxTest {

    private static class Pages extends HeaderRefreshBox<String> {
        Pages(int first) {
            super(Type.TYPE_POST, "b_1", "b_1", first);
        }

        /**
         * Two items make a full page, so a single item is a short one.
         */
        @Override protected int getPageSize() { return 2; }
        @Override protected long append() { return 0; }
        @Override protected long prepend() { return 0; }
        @Override public boolean isCompact() { return false; }
        @Override public CharSequence getDisplayLine() { return name(); }
        @Override public int getDisplayIcon(boolean isDrop) { return 0; }
    }

    @Test
    public void fullPagesMoveOnAndAShortPageEndsTheBox() {
        Pages box = new Pages(1);
        assertEquals(1, box.next());
        box.append(Arrays.asList("a", "b"), box.next());
        assertEquals(2, box.next());
        assertFalse(box.isEnd());
        // One item is fewer than the page size of two, so the box ends and next stays at 2.
        box.append(Arrays.asList("c"), box.next());
        assertTrue(box.isEnd());
        assertEquals(2, box.next());
        assertEquals(Arrays.asList("a", "b", "c"), box.list());
    }

    @Test
    public void aThreadOpensAtItsSavedPageAndCanJumpToTheLast() {
        Pages box = new Pages(1);
        box.setFirst(4);
        box.setLast(3);
        assertEquals(4, box.next());
        assertEquals(3, box.prev());
        box.setFirst(1);
        assertEquals(1, box.prev());
        // A last page of -1 makes next return Integer.MAX_VALUE instead of a real page number.
        box.setLast(-1);
        assertEquals(Integer.MAX_VALUE, box.next());
    }

    @Test
    public void aRefreshReplacesTheListWithTheHeaderPage() {
        Pages box = new Pages(1);
        box.append(Arrays.asList("a", "b"), 1);
        box.append(Arrays.asList("c", "d"), 2);
        box.prepend(Arrays.asList("x"), 1);
        assertEquals(Arrays.asList("x"), box.list());
        assertEquals(1, box.first());
        assertEquals(1, box.last());
        assertTrue(box.isEnd());
    }
}
