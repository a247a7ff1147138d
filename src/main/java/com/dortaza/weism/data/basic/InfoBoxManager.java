package com.dortaza.weism.data.basic;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.InfoBoxesActivity;
import com.dortaza.weism.data.messages.Mail;
import com.dortaza.weism.data.messages.MailBox;
import com.dortaza.weism.data.messages.MsgBox;
import com.dortaza.weism.data.messages.Refer;
import com.dortaza.weism.data.messages.ReferBox;
import com.dortaza.weism.data.smth.SessionInfo;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.data.user.Preferences;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.service.BackgroundService;
import com.dortaza.weism.util.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's mail, refer and message boxes: their list urls, their unread counts (read
 * from the session info) and the listeners that show them.
 */
public class InfoBoxManager {
	private static final String TAG = InfoBoxManager.class.getName();
	private static final int NOTIFICATION_ID = 1;

	public interface InfoBoxListener {
		void onInfoBoxUpdated();
	}

	private List<BaseInfoBox> mBoxes;
	private MailBox mInbox;
	private ReferBox mReplyBox;
	private ReferBox mAtBox;
	private ReferBox mLikeBox;
	private MsgBox mMsgBox;

	private List<InfoBoxListener> mListeners;
	private long mLastRefresh;

	public static InfoBoxManager getInstance() {
		return Holder.sInstance;
	}

	private static class Holder {
		private static InfoBoxManager sInstance = new InfoBoxManager();
	}

	private InfoBoxManager() {
		mBoxes = new ArrayList<BaseInfoBox>();
		mListeners = new ArrayList<InfoBoxListener>();
	}

	/**
	 * List page of a box, pages from 1: mail/<box>, refer/<box> or msg, all ajax GETs.
	 */
	public static String getBoxUrl(Box.Type type, String boxId, int page) {
		switch (type) {
		case TYPE_MAIL:
			return SmthHelper.getWWWUrl(String.format("/mail/%s?ajax&p=%d", boxId, page));
		case TYPE_REFER:
			return SmthHelper.getWWWUrl(String.format("/refer/%s?ajax&p=%d", boxId, page));
		case TYPE_MSG:
			return SmthHelper.getWWWUrl(String.format("/msg?ajax&p=%d", page));
		default:
			return null;
		}
	}

	/**
	 * Address of an item for the browser: a mail, the article of a refer, or the conversation of a
	 * message.
	 */
	public static String getBoxContentUrl(BaseContentItem item) {
		if (item instanceof Mail) {
			return SmthHelper.getWWWUrl(String.format("/mail/%s/%s.json", item.box(), item.id()));
		} else if (item instanceof Refer) {
			Refer refer = (Refer) item;
			return SmthHelper.getWWWUrl(String.format("/article/%s/ajax_single/%s.json", refer.board(), refer.rid()));
		} else {
			return SmthHelper.getWWWUrl(String.format("/msg/%s.json", item.id()));
		}
	}

	public int getBoxItemLayout(BaseBox box) {
		return R.layout.post;
	}

	/**
	 * Makes the boxes of the current user; called whenever the user changes.
	 */
	public void load() {
		Context context = App.getCurrentApplication();
		mInbox = new MailBox(MailBox.BOX_INBOX, context.getString(R.string.mail_inbox));
		mReplyBox = new ReferBox(ReferBox.BOX_REPLY, context.getString(R.string.refer_reply));
		mAtBox = new ReferBox(ReferBox.BOX_AT, context.getString(R.string.refer_at));
		mLikeBox = new ReferBox(ReferBox.BOX_LIKE, context.getString(R.string.refer_like));
		mMsgBox = new MsgBox(MsgBox.BOX_INBOX, context.getString(R.string.msg_inbox));

		List<BaseInfoBox> boxes = new ArrayList<BaseInfoBox>();
		boxes.add(mInbox);
		boxes.add(mReplyBox);
		boxes.add(mAtBox);
		boxes.add(mLikeBox);
		boxes.add(mMsgBox);
		boxes.add(new MailBox(MailBox.BOX_OUTBOX, context.getString(R.string.mail_outbox)));
		boxes.add(new MailBox(MailBox.BOX_DELETED, context.getString(R.string.mail_deleted)));
		mBoxes = boxes;
		mLastRefresh = 0;
		notifyListeners();
	}

	public List<BaseInfoBox> getBoxes() {
		return mBoxes;
	}

	public Box findBoxByGlobalId(String globalId) {
		for (BaseInfoBox box : mBoxes) {
			if (GlobalBoxRegistry.equals(globalId, box)) {
				return box;
			}
		}
		return null;
	}

	public boolean hasNewInfos() {
		for (BaseInfoBox box : mBoxes) {
			if (box.unreads() > 0) {
				return true;
			}
		}
		return false;
	}

	public long getMails(String box, int page, SmthHelper.SmthBoxListener listener) {
		return SmthHelper.getInstance().getBoxItems(Box.Type.TYPE_MAIL, box, page, null, listener);
	}

	public long getRefers(String box, int page, SmthHelper.SmthBoxListener listener) {
		return SmthHelper.getInstance().getBoxItems(Box.Type.TYPE_REFER, box, page, null, listener);
	}

	public long getMsgs(String box, int page, SmthHelper.SmthBoxListener listener) {
		return SmthHelper.getInstance().getBoxItems(Box.Type.TYPE_MSG, box, page, null, listener);
	}

	public void onBoxResume() {
		refresh(false);
	}

	/**
	 * Reads the unread counts from the session info. Guests have no boxes. Unless forced, a
	 * refresh within NETWORK_REFRESH_INTERVAL of the last one is skipped.
	 */
	public void refresh(boolean force) {
		if (UserManager.getInstance().isGuest()) {
			return;
		}
		long now = Time.now();
		if (!force && now - mLastRefresh < Preferences.NETWORK_REFRESH_INTERVAL) {
			return;
		}
		mLastRefresh = now;
		SmthHelper.getInstance().getSessionInfo(new SmthHelper.SmthSessionInfoListener() {
			@Override
			public void onGetSessionInfoDone(long seq, Status status, SessionInfo info) {
				if (status == Status.STATUS_OK && info != null) {
					update(info);
				}
			}
		});
	}

	/**
	 * new_mail only tells that the inbox has unread mail, shown as an unknown count.
	 */
	private void update(SessionInfo info) {
		boolean more = false;
		more |= setUnreads(mInbox, info.hasNewMail ? Integer.MAX_VALUE : 0);
		more |= setUnreads(mReplyBox, info.newReplies);
		more |= setUnreads(mAtBox, info.newATs);
		more |= setUnreads(mLikeBox, info.newLikes);
		more |= setUnreads(mMsgBox, info.newMsgs);
		notifyListeners();
		prompt(more);
	}

	// Returns true when the count went up.
	private static boolean setUnreads(BaseInfoBox box, int unreads) {
		boolean more = unreads > box.unreads();
		box.setUnreads(unreads);
		return more;
	}

	/**
	 * With pref settings_new_msg_prompt on, a notification tells of new infos and opens the info
	 * boxes; it goes away once nothing is unread.
	 */
	private void prompt(boolean more) {
		if (!hasNewInfos()) {
			BackgroundService.cancel(TAG, NOTIFICATION_ID);
		} else if (more && App.preferences().getNewMsgPrompt()) {
			Context context = App.getCurrentApplication();
			Intent intent = new Intent(context, InfoBoxesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			String text = context.getString(R.string.infobox_notification);
			Notification notification = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(text)
					.setTicker(text)
					.setContentIntent(PendingIntent.getActivity(context, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setAutoCancel(true)
					.build();
			BackgroundService.show(TAG, NOTIFICATION_ID, notification);
		}
	}

	public void addListener(InfoBoxListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeListener(InfoBoxListener listener) {
		mListeners.remove(listener);
	}

	private void notifyListeners() {
		for (InfoBoxListener listener : new ArrayList<InfoBoxListener>(mListeners)) {
			listener.onInfoBoxUpdated();
		}
	}
}
