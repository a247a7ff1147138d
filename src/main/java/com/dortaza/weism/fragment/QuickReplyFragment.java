/*
 * Shows a dialog for writing a quick reply to a post passed in as a PostItem. The hint names the
 * user being replied to. Touching the dialog while nothing is typed closes it. Sending puts the
 * typed text before the item's existing content, passes the item to SendManager, informs the
 * activity if it implements QuickReplyListener, and closes the dialog.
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

import com.dortaza.weism.R;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;

public class QuickReplyFragment extends BaseDialogFragment {

    public interface QuickReplyListener {
        void onSend(PostItem item);
    }

    private static final String TAG = QuickReplyFragment.class.getSimpleName();

    private static final String ARGS_ITEM = "args_item";

    private TextView mText;

    /**
     * Any dialog already shown under TAG is removed in the same transaction. The transaction goes
     * on the back stack, so pressing back dismisses the new dialog.
     */
    public static void start(FragmentManager fm, PostItem item) {
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment newFragment = newInstance(item);
        newFragment.show(ft, TAG);
    }

    public static QuickReplyFragment newInstance(PostItem item) {
        Bundle args = new Bundle();
        args.putParcelable(ARGS_ITEM, item);

        QuickReplyFragment fragment = new QuickReplyFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullDialog_Edit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setStyle(R.style.FullDialog, 0);

        View view = inflater.inflate(R.layout.fragment_quick_reply, container, false);

        Bundle args = getArguments();
        mText = (TextView) view.findViewById(R.id.text1);
        PostItem item = args.getParcelable(ARGS_ITEM);
        String user = item.user;
        // With no user name the hint is blank.
        if (!TextUtils.isEmpty(user)) {
            mText.setHint(getString(R.string.reply_format, user));
        } else {
            mText.setHint("");
        }
        mText.requestFocus();

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                // A touch closes the dialog only when no text has been typed, so a draft is never
                // discarded this way. The touch is consumed only when it closes the dialog.
                if (TextUtils.isEmpty(mText.getText())) {
                    close();
                    ret = true;
                }
                return ret;
            }
        });

        view.findViewById(R.id.menu_post_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply is sent before the dialog closes, while getActivity() is still
                // available for SendManager and the listener.
                send();
                close();
            }
        });

        return view;
    }

    private void close() {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    private void send() {
        PostItem item = getArguments().getParcelable(ARGS_ITEM);
        String content = mText.getText().toString();
        // The typed text is placed before any existing content. For example, typing "ok" with
        // existing content "Q" gives "okQ"; with empty content the result is just "ok".
        if (TextUtils.isEmpty(item.content)) {
            item.content = content;
        } else {
            item.content = content + item.content;
        }

        SendManager.getInstance().send(getActivity(), item);
        // The listener is optional; an activity that does not implement QuickReplyListener simply
        // gets no callback.
        if (getActivity() instanceof QuickReplyListener) {
            ((QuickReplyListener) getActivity()).onSend(item);
        }
    }

}
