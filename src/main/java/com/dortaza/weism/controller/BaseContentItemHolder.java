/*
 * Binds a content item (post or message) to a list row whose optional views may each be missing,
 * so every view is null-checked before use. The inherited fill entry points pass a level to the
 * base holder: doFill writes the title, user, avatar, body, time, source, version, reply button,
 * images and attachments, while updateUIByLevel shows the body block only when the level is 3 or
 * more. The item from the latest doFill is kept in a field, and the click handlers, collapse logic
 * and image pager all read it. An item marked opened by open() is always filled at level 3. Long
 * bodies can show a shortened collapsed text, with an expand action that opens the full text in a
 * fragment.
 */
package com.dortaza.weism.controller;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.activity.UserInfoActivity;
import com.dortaza.weism.adapter.AttachesListAdapter;
import com.dortaza.weism.adapter.ImagePagerAdapter;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Attach;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.db.IPDBHelper;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.fragment.QuickReplyFragment;
import com.dortaza.weism.fragment.TextFragment;
import com.dortaza.weism.util.Time;
import com.dortaza.weism.util.ViewUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class BaseContentItemHolder extends BaseBoxItemHolder implements
        OnClickListener {
    /**
     * Theme color for content text, resolved once in the constructor; it doubles as the "read"
     * title color, in contrast to the blue used for unread titles.
     */
    int mTextColor;
    TextView userTV;
    ImageView avatarIV;
    View portraitLT;
    TextView timeTV;

    TextView titleTV;
    TextView contentTV;

    View contentLT;
    TextView expandTV;
    TextView replyTV;
    View reloadTV;
    View divider;
    View titleDivider;

    ViewPager imagesLV;
    View imagesLT;
    CirclePageIndicator imagesIndicator;
    ListView attachItemsLV;
    LinearLayout actionsLT;
    View snapshotLO;
    View imagesButtons;
    View imagesNext;
    View imagesPrevious;

    /**
     * Backing list shared with the pager's adapter; fillImages refills it in place, so the adapter
     * never needs to be replaced.
     */
    List<Image> images;

    TextView fromTV;
    TextView versionTV;

    BaseContentItem item;
    /**
     * Shortened body shown while collapsed; null when the item offers none or expansion is forced.
     */
    CharSequence collapsedContent;
    boolean collapsed;
    /**
     * When set, initCollapse skips the collapsed form and always shows the full body.
     */
    boolean forceExpand;

    public BaseContentItemHolder(View view) {
        super(view);

        titleTV = (TextView) view.findViewById(R.id.titleTV);
        // When the layout's title typeface is bold, the paint is also told to draw synthetic bold.
        if (titleTV != null && titleTV.getTypeface() != null &&
                titleTV.getTypeface().isBold()) {
            TextPaint tp = titleTV.getPaint();
            tp.setFakeBoldText(true);
        }
        titleDivider = view.findViewById(R.id.titleDivider);
        divider = view.findViewById(R.id.divider);
        userTV = (TextView) view.findViewById(R.id.userTV);
        avatarIV = (ImageView) view.findViewById(R.id.avatarIV);
        portraitLT = view.findViewById(R.id.portraitLT);
        timeTV = (TextView) view.findViewById(R.id.timeTV);

        contentTV = (TextView) view.findViewById(R.id.contentTV);
        contentLT = view.findViewById(R.id.contentLT);
        expandTV = (TextView) view.findViewById(R.id.expandTV);
        replyTV = (TextView) view.findViewById(R.id.replyTV);
        reloadTV = view.findViewById(R.id.reloadTV);
        imagesLV = (ViewPager) view.findViewById(R.id.imagesLV);
        imagesLT = view.findViewById(R.id.imagesLT);

        fromTV = (TextView) view.findViewById(R.id.fromTV);
        versionTV = (TextView) view.findViewById(R.id.versionTV);
        attachItemsLV = (ListView) view.findViewById(R.id.attachItemsLV);
        actionsLT = (LinearLayout) view.findViewById(R.id.actions);

        snapshotLO = view.findViewById(R.id.snapshotLO);

        // Image views exist only in some layouts; the pager, indicator and buttons are wired once
        // here and only refilled per item.
        if (imagesLT != null) {
            images = new ArrayList<Image>();
            imagesLV.setAdapter(new ImagePagerAdapter(view.getContext(), images));
            imagesIndicator =
                    (CirclePageIndicator) view.findViewById(R.id.imagesIndicators);
            imagesIndicator.setViewPager(imagesLV);

            imagesButtons = view.findViewById(R.id.imagesButtons);
            if (imagesButtons != null) {
                // consume clicks on the button bar itself
                imagesButtons.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                imagesNext = view.findViewById(R.id.imagesNext);
                imagesPrevious = view.findViewById(R.id.imagesPrevious);
                imagesNext.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imagesLV.setCurrentItem(imagesLV.getCurrentItem() + 1, true);
                    }
                });
                imagesPrevious.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imagesLV.setCurrentItem(imagesLV.getCurrentItem() - 1, true);
                    }
                });
                RelativeLayout.LayoutParams params =
                        (RelativeLayout.LayoutParams) imagesButtons.getLayoutParams();
                // Sliding direction 0 pins the button bar to the left edge, otherwise to the
                // right. For these boolean rules 0 clears the rule and a nonzero value sets it, so
                // exactly one of the two alignments stays active.
                boolean left = App.preferences().getSlidingDirection() == 0;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, left ? 0 : 1);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, left ? 1 : 0);
                imagesButtons.setLayoutParams(params);
            }
        }

        mTextColor =
                view.getResources().getColor(ViewUtils
                        .getThemeResId(view.getContext(), R.attr.contentItemTextColor));

        if (replyTV != null) {
            replyTV.setOnClickListener(this);
        }

        if (expandTV != null) {
            expandTV.setOnClickListener(this);
        }
    }

    public void setForceExpand(boolean aForceExpand) {
        forceExpand = aForceExpand;
    }

    /**
     * Swaps the body between the collapsed and full text and caps the collapsed form at 6 lines.
     * Link detection is run again each time because setText replaces the text.
     */
    void setText(boolean collapsed) {
        contentTV.setText(
                collapsed ? collapsedContent : item.getFormattedContent());
        contentTV.setMaxLines(collapsed ? 6 : Integer.MAX_VALUE);
        Utils.addBaseLinks(contentTV);
        Utils.addCustomLinks(contentTV);
    }

    /**
     * Keeps the expand action visible exactly while the collapsed text is shown, and records the
     * state that isCollapsed reports.
     */
    void setCollapse(boolean c) {
        setText(c);
        expandTV.setVisibility(c ? View.VISIBLE : View.GONE);
        collapsed = c;
    }

    /**
     * Clears any reload state left by an earlier onFillError on this reused row, so a successful
     * fill shows the body again.
     */
    private void resetContentViews() {
        if (reloadTV != null) {
            reloadTV.setVisibility(View.GONE);
            reloadTV.setOnClickListener(null);
        }
        if (expandTV != null) {
            expandTV.setVisibility(View.GONE);
        }
        contentTV.setVisibility(View.VISIBLE);
    }

    /**
     * A null collapsed text from the item means there is no short form, so the full body is shown
     * without an expand action.
     */
    private void initCollapse() {
        collapsedContent = null;
        if (!forceExpand) {
            collapsedContent = item.getCollapseContent();
        }
        if (collapsedContent == null) {
            setCollapse(false);
            setText(false);
        } else {
            setCollapse(true);
        }
    }

    /**
     * Below level 3 only a loading placeholder is shown. At level 3 or more, an empty body reads
     * "empty" only when there are also no images or attachments; otherwise the text view is hidden
     * so the media stand alone.
     */
    void setContent(BaseContentItem item, Context context) {
        resetContentViews();
        if (item.level() < 3) {
            contentTV.setText(R.string.content_loading);
        } else {
            CharSequence content = item.getFormattedContent();
            if (content.length() == 0) {
                if (!item.hasImage() && !item.hasAttach()) {
                    contentTV.setText(context.getString(R.string.empty_content));
                } else {
                    contentTV.setVisibility(View.GONE);
                }
            } else {
                initCollapse();
            }
        }
    }

    boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Asks the item to mark itself read. On success, and only if the item then reports not unread,
     * the title is recolored (when updateUI is set) and the info box is refreshed. On failure a
     * toast appears only when updateUI is set.
     */
    protected void setUnread(BaseContentItem item, final Context context,
                             final boolean updateUI) {
        final int colorRead = mTextColor;
        item.setRead(new BaseContentItem.ActionListener() {
            @Override
            public void onSetReadDone(Status status, BaseContentItem item) {
                if (status == Status.STATUS_OK) {
                    if (!item.unread()) {
                        if (updateUI) {
                            titleTV.setTextColor(colorRead);
                        }
                        InfoBoxManager.getInstance().refresh(true);
                    }
                } else {
                    if (updateUI) {
                        Toast.makeText(context, R.string.error_set_read,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    protected void doFill(StagingObject object, final View view,
                          final Context context) {
        Resources resources = context.getResources();
        // Kept in a field because the click listeners, collapse logic and image handling all read
        // the current item after this call returns.
        item = (BaseContentItem) object;

        int fontSize = App.preferences().getFontSize();

        if (titleTV != null) {
            titleTV.setTextSize(fontSize);
            // The title is shown from level 2, one level before the body.
            if (item.level() >= 2) {
                titleTV.setText(item.getFormattedTitle());
                if (titleDivider != null) {
                    titleDivider.setVisibility(View.VISIBLE);
                }
                int colorRead = mTextColor;
                if (item.unread()) {
                    titleTV.setTextColor(resources.getColor(R.color.blue));
                    // Reaching level 3 counts as reading the item, so the read mark is sent here.
                    // updateUI is false, so the title stays blue for this pass even after the mark
                    // succeeds.
                    if (item.level() >= 3) {
                        setUnread(item, context, false);
                    }
                } else {
                    titleTV.setTextColor(colorRead);
                }
            } else {
                titleTV.setText("");
            }
        }

        if (userTV != null) {
            if (item.user() != null) {
                userTV.setText(item.user());
                // The listener reads the field item at click time, so after the row is refilled it
                // opens the newer item's user.
                userTV.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UserInfoActivity.start(context, item.user());
                    }
                });
            } else {
                userTV.setText(R.string.user_loading);
            }
        }

        if (portraitLT != null) {
            portraitLT
                    .setVisibility(App.preferences().getShowAvatar() ?
                            View.VISIBLE : View.GONE);
        }
        if (avatarIV != null) {
            avatarIV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserInfoActivity.start(context, item.user());
                }
            });
            // Clearing the drawable keeps a recycled row from showing the previous item's avatar.
            if (item.user() != null && App.preferences().getShowAvatar()) {
                new AvatarLoader(avatarIV, item.user()).load();
            } else {
                avatarIV.setImageDrawable(null);
            }
        }

        if (contentTV != null) {
            contentTV.setTextSize(fontSize);
            contentTV.setLineSpacing(ViewUtils.dip2px(context,
                    App.preferences().getLineSpacing()), 1);
            setContent(item, context);
        }

        if (timeTV != null) {
            // A time of 0 is treated as unknown and shown as blank.
            if (item.time() != 0) {
                timeTV.setText(Time.format(item.time()));
            } else {
                timeTV.setText("");
            }
        }

        if (fromTV != null) {
            if (item.from() != null) {
                fromTV.setVisibility(View.VISIBLE);
                String from = item.from();
                // Appends a location only when the IP database is available, the preference is on
                // and the source parses as an IP. For example, a source "a" whose lookup returns
                // "b" is shown as "a (b)".
                if (IPDBHelper.getInstance() != null &&
                        App.preferences().getIPAddress() &&
                        IPDBHelper.isIP(item.from())) {
                    fromTV.setText(
                            from + " (" + IPDBHelper.getInstance().getLocation(item.from()) + ")");
                } else {
                    fromTV.setText(item.from());
                }
            } else {
                fromTV.setVisibility(View.GONE);
            }
        }

        if (versionTV != null) {
            if (item.version() != null) {
                versionTV.setVisibility(View.VISIBLE);
                versionTV.setText(item.version());
            } else {
                versionTV.setVisibility(View.GONE);
            }
        }

        if (replyTV != null) {
            replyTV.setVisibility(
                    App.preferences().getReplyButton() && item.isReplyable() ?
                            View.VISIBLE : View.GONE);
        }

        fillImages();
        fillAttaches(context);

        // Must run after setContent and the reply setup, because it reads the final visibility of
        // the expand and reply views.
        if (actionsLT != null) {
            updateActionsLT(true);
        }
    }

    /**
     * The action bar shows only when enabled and at least one of expand or reply is visible; its
     * contents are aligned to the side chosen by the sliding direction preference.
     */
    private void updateActionsLT(boolean enabled) {
        if (enabled && ((expandTV != null && expandTV.getVisibility() ==
                View.VISIBLE) ||
                (replyTV != null && replyTV.getVisibility() == View.VISIBLE))) {
            actionsLT.setVisibility(View.VISIBLE);
            actionsLT.setGravity(
                    App.preferences().getSlidingDirection() == 0 ?
                            Gravity.LEFT : Gravity.RIGHT);
        } else {
            actionsLT.setVisibility(View.GONE);
        }
    }

    /**
     * The pager's list is cleared and refilled rather than replaced, then the adapter is notified.
     * The indicator and the previous and next buttons appear only for two or more images; a single
     * image shows neither.
     */
    protected void fillImages() {
        List<Image> images = item.images();
        if (imagesLT != null) {
            if (images != null && images.size() > 0) {
                imagesLT.setVisibility(View.VISIBLE);
                this.images.clear();
                this.images.addAll(images);
                imagesLV.getAdapter().notifyDataSetChanged();
                imagesIndicator
                        .setVisibility(images.size() > 1 ? View.VISIBLE : View.GONE);
                imagesIndicator.setCurrentItem(0);
                if (imagesButtons != null) {
                    imagesButtons
                            .setVisibility(images.size() > 1 ? View.VISIBLE : View.GONE);
                }
            } else {
                imagesLT.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Attachments are shown through an AttachesListAdapter built from the item's attach list; the
     * list view is hidden when there are none.
     */
    protected void fillAttaches(final Context context) {
        if (attachItemsLV != null) {
            if (item.attaches() != null && item.attaches().size() > 0) {
                List<String> links = new ArrayList<String>();
                for (Attach attach : item.attaches()) {
                    links.add(attach.getHref());
                }
                attachItemsLV.setVisibility(View.VISIBLE);
                attachItemsLV.setAdapter(
                        new AttachesListAdapter(context, android.R.layout.simple_spinner_item,
                                item.attaches()));
            } else {
                attachItemsLV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the body and shows a reload control that calls fill again with the same object, view,
     * context and level.
     */
    @Override
    void onFillError(final StagingObject object, final View view, final Context context,
                     final int level, Status status) {
        if (contentTV != null) {
            contentTV.setVisibility(View.GONE);
        }
        if (reloadTV != null) {
            reloadTV.setVisibility(View.VISIBLE);
            reloadTV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    fill(object, view, context, level);
                }
            });
        }
    }

    @Override
    void updateUIByLevel(int level) {
        // Level 3 or more shows the divider, body, images and actions; lower levels show a compact
        // row.
        int visibility = (level >= 3) ? View.VISIBLE :
                View.GONE;

        if (titleDivider != null) {
            titleDivider.setVisibility(visibility);
        }

        if (contentLT != null) {
            contentLT.setVisibility(visibility);
        }

        if (imagesLT != null) {
            // Images also need the item to report having any, so a level-3 item without images
            // keeps the block hidden.
            imagesLT.setVisibility(
                    (visibility == View.GONE || !item.hasImage()) ? View.GONE :
                            View.VISIBLE);
        }

        if (actionsLT != null) {
            updateActionsLT(visibility == View.VISIBLE);
        }

        if (divider != null) {
            divider.setVisibility(visibility);
        }

        if (snapshotLO != null) {
            if (visibility == View.VISIBLE) {
                // Full rows get 10dp padding on all sides; compact rows keep 10dp at the sides but
                // only 4dp at the top and 2dp at the bottom.
                int pls = ViewUtils.dip2px(view.getContext(), 10);
                snapshotLO.setPadding(pls, pls, pls, pls);
            } else {
                int ptp = ViewUtils.dip2px(view.getContext(), 4);
                int pbp = ViewUtils.dip2px(view.getContext(), 2);
                int prp = ViewUtils.dip2px(view.getContext(), 10);
                int plp = prp;
                snapshotLO.setPadding(plp, ptp, prp, pbp);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        // Expand opens the full title and body in a TextFragment, but only when the context is a
        // FragmentActivity.
        if (view == expandTV) {
            if (context instanceof FragmentActivity) {
                FragmentActivity activity = (FragmentActivity) context;
                TextFragment.start(activity.getSupportFragmentManager(),
                        item.getFormattedTitle(), item.getFormattedContent());
            }
        } else if (view == replyTV) {
            // Guests and empty users get an error through the hosting Shower instead of a reply
            // form.
            if (UserManager.getInstance().isGuest() ||
                    UserManager.getInstance().isEmptyUser()) {
                ((Shower) context).showError(R.string.compose_guest_hint);
            } else {
                if (context instanceof FragmentActivity) {
                    // A null quick-reply item means no reply form is opened.
                    PostItem item = PostItem.getQuickReplyItem(this.item);
                    if (item != null) {
                        FragmentActivity activity = (FragmentActivity) context;
                        QuickReplyFragment.start(activity.getSupportFragmentManager(),
                                item);
                    }
                }
            }
        }
    }

    /**
     * Marks the item opened, so later fill calls on this holder use level 3.
     */
    public void open() {
        item.setIsOpened(true);
    }

    // opened items are always filled at the full level
    @Override
    public void fill(StagingObject object, View view, Context context, int level) {
        BaseContentItem item = (BaseContentItem) object;
        super.fill(object, view, context, item.isOpened() ? 3 : level);
    }

    @Override
    public void fill(StagingObject object, View view, Context context, int level,
                     StagingObject.StagingListener listener) {
        // Same level override as the other fill overload, for the variant that passes a staging
        // listener.
        BaseContentItem item = (BaseContentItem) object;
        super.fill(object, view, context, item.isOpened() ? 3 : level,
                listener);
    }
}
