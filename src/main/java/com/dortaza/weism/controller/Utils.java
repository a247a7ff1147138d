/*
 * Static UI helpers that turn plain text in a TextView into tappable links, confirm adding or
 * removing a board favorite, and pick a default avatar. addBaseLinks handles web, email, map and
 * phone links. addCustomLinks turns "@user" and "@$board" mentions into in-app links: it strips
 * their leading markers and then applies the link prefix from ContentResolver. showChangeFavorite
 * chains a confirm dialog, a progress indicator and a UserManager request, then shows the status
 * and forwards it to the caller.
 */
package com.dortaza.weism.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.ContentResolver;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	private static String sFormatUserID = "@[a-zA-Z_0-9]+\\b";
	/**
	 * Matches a board mention such as "@$some.board"; board ids may contain dots, but user ids may
	 * not.
	 */
	private static String sFormatBoardID = "@\\$[a-zA-Z_0-9\\.]+\\b";
	
	private static Linkify.TransformFilter sUserTransformFilter = new Linkify.TransformFilter() {
		@Override
		public String transformUrl(Matcher matcher, String matchedText) {
			// Drops the "@", so "@alice" links to the user prefix followed by "alice".
			return matchedText.substring(1);
		}
	};
	
	private static Linkify.MatchFilter sUserMatchFilter = new Linkify.MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence str, int start, int end) {
			// The length includes the "@", so ids of up to 13 characters become links, while "@"
			// followed by 14 characters stays plain text.
			return end - start <= 14;
		}
	};
	
	private static Linkify.TransformFilter sBoardTransformFilter = new Linkify.TransformFilter() {
		@Override
		public String transformUrl(Matcher matcher, String matchedText) {
			// Drops both marker characters, so "@$abc.d" becomes "abc.d".
			return matchedText.substring(2);
		}
	};
	
	private static Linkify.MatchFilter sBoardMatchFilter = new Linkify.MatchFilter() {
		@Override
		public boolean acceptMatch(CharSequence str, int start, int end) {
			return true;
		}
	};
	
	public static void addBaseLinks(TextView view) {
		Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		Linkify.addLinks(view, Patterns.PHONE, "tel:",
				new Linkify.MatchFilter() {
					@Override
					public boolean acceptMatch(CharSequence s, int start, int end) {
						int count = 0;
						for (int i = start; i < end; i++) {
							if (Character.isDigit(s.charAt(i))) {
								if (++count >= 11) {
									return true;
								}
							}
						}

						return false;
					}
				}, Linkify.sPhoneNumberTransformFilter);
	}
	
	public static void addCustomLinks(TextView view) {
		Pattern pUser = Pattern.compile(sFormatUserID, Pattern.CASE_INSENSITIVE);
		// An empty id gives the bare link prefix, which Linkify places before each transformed
		// match.
		Linkify.addLinks(view, pUser, ContentResolver.getUserLink(""), sUserMatchFilter, sUserTransformFilter);
		
		Pattern pBoard = Pattern.compile(sFormatBoardID, Pattern.CASE_INSENSITIVE);
		Linkify.addLinks(view, pBoard, ContentResolver.getBoardLink(""), sBoardMatchFilter, sBoardTransformFilter);
	}
	
	public static Dialog showChangeFavorite(final Shower shower, final BoardInfo root, final String board,
			final boolean add, final boolean isFavDir, final UserManager.OnFavoriteUpdatedListener listener_) {
		// The prompt falls back to the raw board id when no BoardInfo is known; root must be
		// non-null because its cnName is always read.
		BoardInfo info = BoardInfoManager.getInstance().getBoardInfo(board);
		int res = add ? R.string.confirm_add_fav
				: R.string.confirm_del_fav;
		String title = board;
		if (info != null) {
			title = info.cnName;
		}

		title = App.getCurrentApplication().getString(res, title, root.cnName);
		
		Dialog dialog = shower.createDialog(title,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						shower.showProgress(add ? R.string.progress_add_fav : R.string.progress_del_fav, true);
						UserManager.OnFavoriteUpdatedListener listener = new UserManager.OnFavoriteUpdatedListener() {
							@Override
							public void onFavoriteUpdated(
									Status status,
									BoardInfo root, String id) {
								shower.dismissProgress();
								if (status == Status.STATUS_OK) {
									shower.showError(add ? R.string.progress_add_fav_success
											: R.string.progress_del_fav_success);
								} else if (status == Status.STATUS_NETWORK_ERR) {
									shower.showError(R.string.error_net);
								} else if (status == Status.STATUS_NOT_EXISTS) {
									shower.showError(R.string.error_board_not_exist);
								} else if (status == Status.STATUS_ALREADY_EXISTS) {
									shower.showError(R.string.error_already_fav);
								} else if (status == Status.STATUS_UNSUPPORTED_TYPE) {
									shower.showError(R.string.error_unsupported_fav_dir);
								} else {
									shower.showError(R.string.error_unknown);
								}
								// The caller's listener is optional and is told the outcome only
								// after the status message has been shown.
								if (listener_ != null) {
									listener_.onFavoriteUpdated(status, root, id);
								}
							}
						};
						UserManager.getInstance().changeFavorite(root, board, add, isFavDir, listener);
					}
				});
		dialog.show();
		return dialog;
	}

	public static int getUserDefaultAvatar(User user) {
		// Only "f" and "m" choose gendered avatars; null or any other value gives the neutral one.
		String gender = user.gender();
		if (gender != null) {
			if (gender.equals("f")) {
				return R.drawable.face_default_f;
			} else if (gender.equals("m")) {
				return R.drawable.face_default_m;
			}
		}
		return R.drawable.face_default_n;
	}

}
