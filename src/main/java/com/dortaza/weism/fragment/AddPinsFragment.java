/*
 * Shows a titleless dialog listing the boxes that UserManager reports as system-pinnable and lets
 * the user tick several. On confirm it hands the ticked boxes to BoxMenuHelper.handlePins. The
 * host activity must implement Shower, because the confirm path casts to it.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.adapter.BoxListAdapter;
import com.dortaza.weism.controller.BoxMenuHelper;
import com.dortaza.weism.data.basic.Box;
import com.dortaza.weism.data.user.UserManager;

import java.util.List;

/**
 * 系统推荐的卡片中进行多选添加到首页
 */
public class AddPinsFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = AddPinsFragment.class.getSimpleName();
    private BoxListAdapter mAdapter;

    public AddPinsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is added, and the dialog only gets this
        // view as its content after onCreateView returns, so the request comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.system_pins_list, container, false);
        v.findViewById(R.id.pin_list_cancel).setOnClickListener(this);
        v.findViewById(R.id.pin_list_confirm).setOnClickListener(this);
        ListView lv = (ListView) v.findViewById(R.id.box_list);
        mAdapter = new BoxListAdapter(getActivity(), R.layout.simple_list_item_light,
                UserManager.getInstance().getSystemPinableBoxes());
        // Multiple choice lets getSelects later return every ticked box rather than a single one.
        mAdapter.enableMultipleChoice();
        mAdapter.setStyle(0);
        lv.setAdapter(mAdapter);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pin_list_confirm:
                Shower shower = (Shower) getActivity();
                List<Box> selects = mAdapter.getSelects();
                // With nothing ticked, only an error is shown and the dialog stays open; dismiss
                // runs only after the pins have been handed off.
                if (selects.size() == 0) {
                    shower.showError(R.string.pin_list_nothing);
                } else {
                    BoxMenuHelper.handlePins(shower, selects);
                    dismiss();
                }
                break;
            case R.id.pin_list_cancel:
                dismiss();
                break;
        }
    }
}
