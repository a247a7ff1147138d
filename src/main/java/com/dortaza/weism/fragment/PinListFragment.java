/*
 * Shows the user's pinned boxes with an add button and a setting button. The list is filled only
 * by UserManager's favorite-box updates and redrawn on info box changes. Both of these listeners
 * are registered only while the fragment is resumed. The add button opens the AddPinsFragment
 * dialog, and the setting button switches edit mode on and off.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.UserManager;

import java.util.List;

public class PinListFragment extends BaseBoxListFragment implements UserManager.FavBoxesWatcher, InfoBoxManager.InfoBoxListener,
        View.OnClickListener {

    private boolean mEditing;

    private Button mAdd;

    private Button mSetting;

    @Override
    protected int getLayout() {
        return R.layout.fragment_pin_list;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.simple_list_item;
    }

    /**
     * The list starts empty; onFavBoxesUpdated fills it once favorite boxes arrive.
     */
    @Override
    protected void initBoxes(List<Box> boxes) {
        // nothing to do
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View v = super.onCreateView(inflater, container, state);
        mAdd = (Button) v.findViewById(R.id.pin_list_add);
        mSetting = (Button) v.findViewById(R.id.pin_list_setting);
        mAdd.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        return v;
    }

    @Override
    public void onFavBoxesUpdated(Status status, List<Box> boxes) {
        // On a non-OK status the current list is kept as it is.
        if (status == Status.STATUS_OK) {
            // The list returned by getBoxes is replaced in place, and then the view is told its
            // data changed.
            List<Box> ours = getBoxes();
            ours.clear();
            ours.addAll(boxes);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause means updates only arrive while the list is
        // visible; the two pairs must stay matched.
        InfoBoxManager.getInstance().addListener(this);
        UserManager.getInstance().addWatcher(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        InfoBoxManager.getInstance().removeListener(this);
        UserManager.getInstance().removeWatcher(this);
    }

    @Override
    public void onInfoBoxUpdated() {
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.pin_list_add:
                showAddDialog();
                break;
            case R.id.pin_list_setting:
                // The button label names the action its next press will take, and mEditing is
                // flipped after the label changes.
                if (mEditing) {
                    mSetting.setText(R.string.pin_list_setting);
                    disableEdit();
                } else {
                    mSetting.setText(R.string.pin_list_finish_setting);
                    enableEdit();
                }
                mEditing = !mEditing;
                break;
        }
    }

    private void showAddDialog() {
        DialogFragment fragment = new AddPinsFragment();
        // The dialog is shown with AddPinsFragment.TAG so the fragment manager can find it by that
        // tag.
        fragment.show(getActivity().getSupportFragmentManager(), AddPinsFragment.TAG);
    }
}
