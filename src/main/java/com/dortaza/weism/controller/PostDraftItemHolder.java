/*
 * Caches a draft row's child views and binds a PostItem to them. That covers the texts, the
 * send-to line, the formatted time, a status icon that resends failed drafts on tap, and a strip
 * of image previews.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.util.Time;
import com.dortaza.weism.util.ViewUtils;
import com.dortaza.weism.widget.ImagePager;

public class PostDraftItemHolder {
	/**
	 * Adapter position of the row, stored by setPosition. fill does not read it.
	 */
	int position;
	ImageView iconIV;
	TextView titleTV;
	TextView timeTV;
	TextView summaryTV;
	TextView recipientsTV;
	TextView msgTV;
	ImagePager mPreviewLT;
	HorizontalScrollView mPreviewContainer;

	public PostDraftItemHolder(View row) {
		iconIV = (ImageView) row.findViewById(R.id.image_image);
		titleTV = (TextView) row.findViewById(R.id.titleTV);
		timeTV = (TextView) row.findViewById(R.id.timeTV);
		summaryTV = (TextView) row.findViewById(R.id.contentTV);
		recipientsTV = (TextView) row.findViewById(R.id.recipientsTV);
		msgTV = (TextView) row.findViewById(R.id.msgTV);
		mPreviewLT = (ImagePager) row.findViewById(R.id.previewLT);
		mPreviewContainer = (HorizontalScrollView) row
				.findViewById(R.id.previewContainer);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int position() {
		return this.position;
	}

	/**
	 * Package-private hooks for the title and summary text. fill goes through them, so a subclass
	 * can show other fields.
	 */
	String getTitle(PostItem postItem) {
		return postItem.title;
	}

	String getSummary(PostItem postItem) {
		return postItem.content;
	}

	public void fill(final PostItem item, View row, final Context context) {
		ViewUtils.setTextAndVisibility(titleTV, getTitle(item));
		ViewUtils.setTextAndVisibility(summaryTV, getSummary(item));
		ViewUtils.setTextAndVisibility(msgTV, item.msg);
		recipientsTV.setText(App.getCurrentApplication().getString(
				R.string.draft_sendto_format, item.recipients));
		// A time of 0 means no timestamp, so the field is set to empty rather than keeping a
		// previous row's text.
		if (item.time != 0) {
			timeTV.setText(Time.format(item.time));
		} else {
			timeTV.setText("");
		}

		// Only SENDING and FAILED set an icon. Other statuses leave the icon as it was.
		switch (item.status) {
		case SENDING:
			iconIV.setImageResource(R.drawable.draft_sending);
			break;
		case FAILED:
			iconIV.setImageResource(R.drawable.draft_resend);
			break;
		default:
			break;
		}
		// The listener reads item.status at tap time, not at bind time, so a draft that fails
		// after binding can still be resent. Taps in any other status do nothing.
		iconIV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (item.status) {
				case FAILED:
					SendManager.getInstance().send(context, item);
					break;
				default:
					break;
				}
			}
		});
		// The pager is cleared before adding, so previews from the row's earlier item do not pile
		// up. With no images the whole scroll container is hidden.
		if (item.images.size() > 0) {
			mPreviewContainer.setVisibility(View.VISIBLE);
			mPreviewLT.clear();
			mPreviewLT.addViews(item.images);
		} else {
			mPreviewContainer.setVisibility(View.GONE);
		}
	}
}
