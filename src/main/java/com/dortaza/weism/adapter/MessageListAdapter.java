/*
 * Lists Msg items through the shared content-item adapter, giving every row a MsgItemHolder.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;

import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.controller.MsgItemHolder;
import com.dortaza.weism.data.messages.Msg;

import java.util.List;

public class MessageListAdapter extends
        BaseContentItemAdapter<Msg> {

    public MessageListAdapter(Context context, int viewResourceId, List<Msg> items) {
        super(context, viewResourceId, items);
    }

    /**
     * A fresh holder is built on each call, and the base adapter decides when to ask for one.
     */
    @Override
    protected BaseContentItemHolder createHolder(View view, int position) {
        return new MsgItemHolder(view);
    }

}
