/*
 * Binds one User to a list row that shows "uid(nick)" and, depending on mode, either a favorite
 * icon with an enter arrow or a selection checkbox. The owner sets the mode, order and selection,
 * and then the base holder calls doFill to fill the row. In FAV mode, tapping the icon asks for
 * confirmation through the hosting Shower. It then adds or removes the friend through UserManager
 * and shows progress until the status callback turns the result into a message.
 */
package com.dortaza.weism.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.adapter.UserInfoAutoCompleteTextAdapter;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;

public class UserInfoItemHolder extends BaseBoxItemHolder {
	ImageView icon;
	ImageView iconCheck;
	ImageView iconEnter;
	TextView title;

	int order;
	UserInfoAutoCompleteTextAdapter.Mode mode;
	boolean selected;

	public UserInfoItemHolder(View view) {
		super(view);

		icon = (ImageView) view.findViewById(R.id.icon);
		iconCheck = (ImageView) view.findViewById(R.id.icon_check);
		iconEnter = (ImageView) view.findViewById(R.id.enter);
		title = (TextView) view.findViewById(R.id.title);

		order = 0;
		// Defaults to FAV, so a row shows the friend toggle unless setMode is called before it is
		// filled.
		mode = UserInfoAutoCompleteTextAdapter.Mode.FAV;
		selected = false;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setMode(UserInfoAutoCompleteTextAdapter.Mode mode) {
		this.mode = mode;
	}

	String getTitle(User info) {
		// A null nick becomes empty, so user "bob" with no nick shows as "bob()".
		return String.format("%s(%s)", info.uid(), info.nick() == null ? "" : info.nick());
	}

	/**
	 * doFill never sets the check drawable, so the checkbox shows whatever this method last set
	 * for this holder.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected) {
			iconCheck.setImageResource(R.drawable.btn_checked);
		} else {
			iconCheck.setImageResource(R.drawable.btn_unchecked);
		}
	}

	public boolean selected() {
		return this.selected;
	}

	@Override
	void doFill(StagingObject object, final View view, final Context context) {
		// object must be a User; any other StagingObject fails the cast.
		final User item = (User) object;

		title.setText(getTitle(item));

		if (mode == UserInfoAutoCompleteTextAdapter.Mode.FAV) {
			icon.setVisibility(View.VISIBLE);
			iconEnter.setVisibility(View.VISIBLE);
			iconCheck.setVisibility(View.GONE);

			// The filled icon marks a current friend and the hollow one anyone else; it is redrawn
			// on every fill.
			if (item.isMyFriend()) {
				icon.setImageResource(R.drawable.is_fav);
			} else {
				icon.setImageResource(R.drawable.non_fav);
			}

			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps do nothing unless the row's context is a Shower, because the dialog and
					// the progress UI come from it.
					if (context instanceof Shower) {
						final String user = item.uid();
						// The direction is fixed at tap time from the friendship state at that
						// moment, and it picks the prompt, progress text, request and success
						// message.
						final boolean add = !item.isMyFriend();
						final Shower shower = (Shower) context;
						Dialog dialog = shower.createDialog(context.getString(add ? R.string.confirm_add_friend
								: R.string.confirm_del_friend, user), new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								shower.showProgress(add ? R.string.progress_add_friend : R.string.progress_del_friend, true);
								UserManager.OnFriendUpdatedListener listener = new UserManager.OnFriendUpdatedListener() {
									@Override
									public void onFriendUpdated(Status status, String item) {
										// Progress is dismissed before any message, so success and
										// every failure status both clear it.
										shower.dismissProgress();
										if (status == Status.STATUS_OK) {
											shower.showError(add ? R.string.progress_add_friend_success
													: R.string.progress_del_friend_success);
										} else if (status == Status.STATUS_NETWORK_ERR) {
											shower.showError(R.string.error_net);
										} else if (status == Status.STATUS_NOT_EXISTS) {
											shower.showError(R.string.error_user_not_exist);
										} else if (status == Status.STATUS_ALREADY_EXISTS) {
											shower.showError(R.string.error_already_friend);
										} else {
											shower.showError(R.string.error_unknown);
										}
									}
								};
								// The request starts only after the dialog is confirmed, and the
								// listener above receives its outcome.
								if (add) {
									UserManager.getInstance().addFriend(user, listener);
								} else {
									UserManager.getInstance().delFriend(user, listener);
								}
							}
						});
						dialog.show();
					}
				}
			});
		} else {
			icon.setVisibility(View.GONE);
			iconEnter.setVisibility(View.GONE);
			iconCheck.setVisibility(View.VISIBLE);
		}
	}

	@Override
	void onFillError(StagingObject object, final View view, final Context context, int level, Status status) {
	}

	@Override
	void updateUIByLevel(int level) {
	}
}
