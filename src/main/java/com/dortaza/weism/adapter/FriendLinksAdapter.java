/*
 * Binds friend link items to list rows by reusing the base content adapter and plugging in a
 * holder that adds an icon image. The base adapter asks createHolder for a holder per row. That
 * holder lets the base class fill the shared fields first, then loads the item's icon into the
 * avatar view.
 */
package com.dortaza.weism.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dortaza.weism.R;
import com.dortaza.weism.controller.BaseContentItemHolder;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.site.FriendLinkItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class FriendLinksAdapter extends BaseContentItemAdapter<FriendLinkItem> {



    public FriendLinksAdapter(Context context, int viewResourceId, List<FriendLinkItem> items) {
        super(context, viewResourceId, items);
    }

    @Override
    protected BaseContentItemHolder createHolder(View view, int position) {
        return new FriendLinkItemHolder(view);
    }

    private static class FriendLinkItemHolder extends BaseContentItemHolder {
        private ImageView iconLT;

        public FriendLinkItemHolder(View view) {
            super(view);
            iconLT = (ImageView) view.findViewById(R.id.avatarIV);
        }

        @Override
        protected void doFill(StagingObject item_, View contentView,
                              Context context) {

            super.doFill(item_, contentView, context);

            FriendLinkItem item = (FriendLinkItem) item_;

            // The icon value goes to the shared Universal Image Loader instance, which loads it
            // into the view asynchronously, so the row returns before the image appears.
            ImageLoader.getInstance().displayImage(item.icon(),
                    iconLT);
        }
    }
}
