/*
 * Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateListener, which no registry
 * serves: the callback UmengUpdateAgent answers through.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
