/*
 * Base single-choice list of boxes; subclasses supply its layouts and contents through getLayout,
 * getItemLayout and initBoxes. The view, list and adapter are built once per fragment instance and
 * reused on later onCreateView calls. Item taps go to the host activity, which must implement
 * BoxListFragment.OnBoxSelectedListener. Removals reported by the adapter unpin the box through
 * UserManager.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortaza.weism.R;
import com.dortaza.weism.adapter.BoxListAdapter;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.GlobalBoxRegistry;
import com.dortaza.weism.data.user.UserManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseBoxListFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, BoxListAdapter.OnItemToRemoveListener {
    private List<Box> mBoxes;
    private BoxListAdapter mAdapter;
    private ListView mLV;
    private BoxListFragment.OnBoxSelectedListener mListener;

    private View mCachedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        // A view can have only one parent, so the cached view is detached from its old container
        // before it is returned again; adding it while still attached would throw.
        if (mCachedView == null)
            mCachedView = initView(inflater,container,state);
        else{
            if(mCachedView.getParent() instanceof ViewGroup){
                ViewGroup parent = (ViewGroup) mCachedView.getParent();
                parent.removeView(mCachedView);
            }
        }
        return mCachedView;
    }

    private View initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayout(), container, false);
        mLV = (ListView) v.findViewById(R.id.box_list);
        mListener = (BoxListFragment.OnBoxSelectedListener) getActivity();
        mBoxes = new ArrayList<Box>();
        // The subclass fills the list before the adapter sees it, so the first draw already shows
        // the boxes.
        initBoxes(mBoxes);
        BoxListAdapter adapter = new BoxListAdapter(getActivity(), getItemLayout(), mBoxes);
        mAdapter = adapter;
        mAdapter.setStyle(1);
        mLV.setAdapter(adapter);
        mLV.setOnItemClickListener(this);
        mLV.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mAdapter.setListener(this);
        return v;
    }

    protected abstract int getLayout();
    protected abstract int getItemLayout();
    protected abstract void initBoxes(List<Box> boxes);

    /**
     * A linear scan comparing through GlobalBoxRegistry; it returns null for a null or empty id,
     * or when no box matches.
     */
    public Box findBoxByGlobalId(String globalId) {
        if (!TextUtils.isEmpty(globalId)) {
            for (Box box : mBoxes) {
                if (GlobalBoxRegistry.equals(globalId, box)) {
                    return box;
                }
            }
        }
        return null;
    }

    public Box getBox(int index) {
        // An index at or past the end gives null instead of an exception.
        return index >= mBoxes.size() ? null : mBoxes.get(index);
    }

    protected List<Box> getBoxes() {
        return mBoxes;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mLV) {
            // Header rows take the first positions, so with one header a tap at position 3 reads
            // mBoxes index 2.
            position -= mLV.getHeaderViewsCount();
            Box box = mBoxes.get(position);
            mListener.onBoxSelected(box, position);
            view.setSelected(true);
        }
    }

    protected void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    protected void enableEdit() {
        mAdapter.enableEdit();
    }

    protected void disableEdit() {
        mAdapter.disableEdit();
    }

    @Override
    public void onItemToRemove(Box box) {
        // This only unpins through UserManager; it does not remove the box from mBoxes or refresh
        // the list.
        UserManager.getInstance().unpinBox(box);
    }
}
