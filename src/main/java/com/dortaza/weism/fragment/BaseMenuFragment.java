/*
 * Base grid menu that inflates the subclass layout, builds the subclass adapter, and binds it to
 * the view with id all_items, whether that is a pull-to-refresh grid or a plain GridView. It adds
 * an empty-state view, sets even spacing, and routes taps and pulls to subclass methods. Data
 * loads once per instance in onViewCreated, while notifyDataSetChanged runs on every view
 * creation. A touch on the toucher view dismisses the footer menu set through setMenuController.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.dortaza.weism.controller.FooterMenu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public abstract class BaseMenuFragment extends BaseFragment
        implements PullToRefreshBase.OnRefreshListener,
        AdapterView.OnItemClickListener {
    protected BaseAdapter mAdapter;
    protected BoxListFragment.OnBoxSelectedListener mListener;
    protected GridView mItemsView;
    protected PullToRefreshGridView mPullToRefreshView;
    /**
     * This flag outlives view recreation, so initData runs once per fragment instance rather than
     * once per view.
     */
    private boolean mInited;
    private FooterMenu mMenu;

    protected abstract BaseAdapter getAdapter();

    protected abstract int getLayout();

    protected abstract void initData();

    protected String getEmptyString() {
        return getString(R.string.empty_view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayout(), container, false);
        // The host activity must implement BoxListFragment.OnBoxSelectedListener, or this cast
        // throws.
        mListener = (BoxListFragment.OnBoxSelectedListener) getActivity();
        // Subclasses read mAdapter after this method returns, so it is assigned here before any
        // view is bound.
        mAdapter = getAdapter();
        View emptyView = inflater.inflate(R.layout.empty_view, container, false);
        TextView tv = ((TextView) emptyView.findViewById(R.id.text1));
        tv.setText(getEmptyString());
        tv.setTextColor(getResources().getColor(R.color.menu_text));
        emptyView.setBackgroundResource(R.drawable.menu_item_bg_normal);
        View gridView = v.findViewById(R.id.all_items);
        if (gridView instanceof PullToRefreshGridView) {
            mPullToRefreshView = (PullToRefreshGridView) gridView;
            // Only pulling from the top is enabled, so onRefresh fires only for a pull-down.
            mPullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            mItemsView = mPullToRefreshView.getRefreshableView();
            mPullToRefreshView.setAdapter(mAdapter);
            mPullToRefreshView.setOnItemClickListener(this);
            mPullToRefreshView.setOnRefreshListener(this);
            mPullToRefreshView.setEmptyView(emptyView);
        } else {
            mItemsView = (GridView) gridView;
            mItemsView.setAdapter(mAdapter);
            mItemsView.setOnItemClickListener(this);
            ((ViewGroup) mItemsView.getParent()).addView(emptyView);
            mItemsView.setEmptyView(emptyView);
        }
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        mItemsView.setHorizontalSpacing(spacing);
        mItemsView.setVerticalSpacing(spacing);
        mItemsView.setPadding(spacing, spacing, spacing, spacing);
        // With padding and clipToPadding off, cells scroll through the padded edge instead of
        // being cut off at it.
        mItemsView.setClipToPadding(false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // intercept touches and dismiss the footer menu
        getView().findViewById(R.id.toucher).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mMenu != null)
                    mMenu.dismiss();
                // Returning true consumes every touch on this view, so nothing beneath it receives
                // the touch.
                return true;
            }
        });
        if (!mInited) {
            mInited = true;
            // initData runs before the notify below, so a subclass that fills its list right away
            // is drawn at once.
            initData();
        }
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public void setMenuController(FooterMenu menu) {
        mMenu = menu;
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // 将针对刷新的动作留待子类实现
    }

    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
