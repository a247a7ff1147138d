/*
 * Lists mail items through the shared content-item adapter and its default holder. All rows share
 * one view type. The target level given to the base adapter follows the mail-preload preference: 3
 * when mail is preloaded, 2 otherwise.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.App;
import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.data.messages.Mail;

import java.util.List;

public class MailListAdapter extends BaseContentItemAdapter<Mail> {

    private static final int TYPE_MAIL = 0;
    private static final int TYPE_MAIL_TITLE = 1;
    private static final int TYPE_COUNT = 1;

    public MailListAdapter(Context context, int viewResourceId,
                           @SuppressWarnings("rawtypes") List items) {
        // The single-layout constructor wraps the id in a one-element array and defers to the
        // array form.
        this(context, new int[]{viewResourceId}, items);
    }

    public MailListAdapter(Context context, int[] viewResourceIds,
                           @SuppressWarnings("rawtypes") List items) {
        super(context, viewResourceIds, items);

    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_MAIL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * Plain delegation, so the base adapter still decides which holder each row gets.
     */
    @Override
    protected BaseContentItemHolder createHolder(View view, int position) {
        return super.createHolder(view, position);
    }

    @Override
    protected int getTargetLevel() {
        if (App.preferences().getPreloadMail()) {
            return 3;
        } else {
            return 2;
        }
    }
}
