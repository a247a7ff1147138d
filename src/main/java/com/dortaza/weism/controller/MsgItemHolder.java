/*
 * Row holder for message items. It reuses the base content layout but hides the title and its
 * divider and shows the message's comment count.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.messages.Msg;
import com.dortaza.weism.util.ViewUtils;

public class MsgItemHolder extends BaseContentItemHolder{
	private TextView commentsTV;
	
	public MsgItemHolder(View row) {
		super(row);
		commentsTV=(TextView)(row.findViewById(R.id.commentsTV));
	}
	
	@Override
	protected void doFill(StagingObject object, View row, Context context){
		super.doFill(object, row, context);
		titleTV.setVisibility(View.GONE);
		titleDivider.setVisibility(View.GONE);
		// The cast relies on every object filled through this holder being a Msg.
		fillNumbers(context,(Msg)object);
	}
	
	private void fillNumbers(Context context,Msg msg){
		ViewUtils.setTextAndVisibility(commentsTV,msg.comments());
	}
	
	@Override
	void updateUIByLevel(int level) {
		// The base update runs first. The divider is then hidden again, so it stays gone at every
		// level.
		super.updateUIByLevel(level);
		if (titleDivider != null) {
			titleDivider.setVisibility(View.GONE);
		}
	}
}
