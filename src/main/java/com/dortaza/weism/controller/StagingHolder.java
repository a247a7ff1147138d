/*
 * Base for row holders that show a StagingObject at once and then raise it to a requested level.
 * fill draws the current data, then asks the object to complete up to toLevel and redraws or
 * reports an error when the result arrives. pending holds the sequence of the outstanding request,
 * 0 when none, so cancel can stop it and results from an earlier request are ignored. Subclasses
 * supply doFill, onFillError and updateUIByLevel.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.net.NetService;

public abstract class StagingHolder {
    StagingObject object;
    StagingObject.StagingListener listener;
    private Long pending = Long.valueOf(0);
    View view;

    StagingHolder(View view_) {
        view = view_;
    }

    View view() {
        return view;
    }

    /**
     * Cancels the outstanding network request, if any, and marks none as pending.
     */
    public void cancel() {
        synchronized (pending) {
            if (pending != 0) {
                NetService.instance().cancel(pending);
            }
            pending = 0L;
        }
    }

    abstract void doFill(StagingObject object, View view, Context context);

    abstract void onFillError(StagingObject object, View view, Context contex, int toLevel, Status status);

    abstract void updateUIByLevel(int level);

    public void fill(StagingObject object, View view, final Context context, final int toLevel) {
        fill(object, view, context, toLevel, null);
    }

    public void fill(final StagingObject object, final View view, final Context context, final int toLevel, final StagingObject.StagingListener listener) {
        // Rebinding to another object or listener drops the old request first.
        if (this.object != object || this.listener != listener) {
            cancel();
        }
        doFill(object, view, context);
        updateUIByLevel(toLevel);
        if (object.level() < toLevel) {
            // While a request is pending, a repeated fill redraws but starts no second one.
            if (pending == 0) {
                pending = object.complete(toLevel, new StagingObject.StagingListener() {

                    @Override
                    public void onComplete(long seq, Status status, StagingObject object) {
                        // Results are taken only for the current sequence, or for sequence 0.
                        if (pending == seq || seq == 0L) {
                            if (status == Status.STATUS_OK) {
                                doFill(object, view, context);
                                updateUIByLevel(toLevel);
                            } else if (status != Status.STATUS_CANCELLED) {
                                onFillError(object, view, context, toLevel, status);
                                updateUIByLevel(toLevel);
                            }
                            pending = 0L;
                            if (listener != null) {
                                listener.onComplete(seq, status, object);
                            }
                        }
                    }

                });
            }
        } else {
            // Objects already at the level notify the listener at once, with sequence 0 and
            // STATUS_OK.
            if (listener != null) {
                listener.onComplete(0L, Status.STATUS_OK, object);
            }
        }
        this.object = object;
        this.listener = listener;
    }
}
