/*
 * Shows an optional title and a block of text in a dialog fragment, sized by the font size and
 * line spacing preferences, with links added. start replaces any dialog already shown under the
 * same tag. newInstance packs the title and text into the arguments that onCreateView reads back.
 * Touching the content or clicking the collapse view dismisses the dialog through close.
 */
package com.dortaza.weism.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.controller.Utils;
import com.dortaza.weism.util.ViewUtils;

public class TextFragment extends BaseDialogFragment {
    private static final String TAG = TextFragment.class.getSimpleName();

    private static final String ARGS_TEXT = "args_text";

    private static final String ARGS_TITLE = "args_title";

    public static void start(FragmentManager fm, String title,
            CharSequence text) {
        // An earlier dialog found under TAG is removed in the same transaction that shows the new
        // one. addToBackStack lets Back undo the transaction.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = TextFragment.newInstance(title, text);
        newFragment.show(ft, TAG);
    }

    public static TextFragment newInstance(String title, CharSequence text) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putCharSequence(ARGS_TEXT, text);
        TextFragment f = new TextFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, so it is called here rather
        // than in onCreateView.
        setStyle(STYLE_NORMAL, R.style.FullDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);

        Bundle args = getArguments();
        // Set Text
        int fontsize = App.preferences().getFontSize();

        TextView tv = (TextView) view.findViewById(R.id.contentTV);
        tv.setText(args.getCharSequence(ARGS_TEXT));
        tv.setTextSize(fontsize);
        // The spacing preference is converted from dip to pixels and added as extra line space. A
        // multiplier of 1 keeps the normal line height.
        tv.setLineSpacing(ViewUtils.dip2px(getActivity(),
                App.preferences().getLineSpacing()), 1);
        // Makes recognised link patterns in the text clickable.
        Utils.addBaseLinks(tv);
        Utils.addCustomLinks(tv);

        String title = args.getString(ARGS_TITLE);
        if (!TextUtils.isEmpty(title)) {
            // Set Title
            tv = (TextView) view.findViewById(R.id.titleTV);
            if (tv.getTypeface() != null && tv.getTypeface().isBold()) {
                tv.getPaint().setFakeBoldText(true);
            }

            tv.setText(args.getString(ARGS_TITLE));
            tv.setTextSize(fontsize);
        } else {
            view.findViewById(R.id.titleTV).setVisibility(View.GONE);
            view.findViewById(R.id.titleDivider).setVisibility(View.GONE);
        }

        // Every touch event is consumed, and the first one dismisses the dialog.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                close();
                return true;
            }
        });

        view.findViewById(R.id.collpaseTV).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        close();
                    }
                });

        getDialog().getWindow().setWindowAnimations(R.style.TextDialogAnimation);

        return view;
    }

    /**
     * getDialog returns null when the fragment is not shown as a dialog, so the check avoids
     * calling dismiss on null.
     */
    private void close() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

}
