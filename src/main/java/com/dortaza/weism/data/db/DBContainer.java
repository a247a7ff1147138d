/*
 * Lets an implementer hand its DBHelper to callers needing database access.
 */
package com.dortaza.weism.data.db;

public interface DBContainer {
    public DBHelper getDB();
}
