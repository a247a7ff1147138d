/*
 * Screen for writing, replying to, modifying, forwarding or deleting a board post, mail or short
 * message, all held in one PostItem, mItem. The static starters put either loose extras or a whole
 * PostItem into the intent. On the first resume, initData builds mItem from them, and every resume
 * then runs fillView: it shows the fields for the send type, then hands off to one action helper
 * that locks fields, sets the button text and places focus. saveView copies the fields back into
 * mItem on pause, submit and back, and mItem survives recreation through the saved instance state.
 * Submit passes a clone to SendManager, and back offers to keep changes as a draft.
 */
package com.dortaza.weism.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.MultiAutoCompleteTextView.CommaTokenizer;

import com.dortaza.weism.R;
import com.dortaza.weism.adapter.BoardInfoAutoCompleteTextAdapter;
import com.dortaza.weism.adapter.UserInfoAutoCompleteTextAdapter;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.BoardInfoManager;
import com.dortaza.weism.data.posts.BoardInfoManager.BoardInfosUpdateListener;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.data.smth.SendManager.PostAction;
import com.dortaza.weism.data.smth.SendManager.PostStatus;
import com.dortaza.weism.data.smth.SendManager.PostType;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.data.user.UserManager.OnFriendsUpdatedListener;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.ViewUtils;
import com.dortaza.weism.widget.ImagePager;
import com.dortaza.weism.widget.ImagePager.OnItemClickListener;
import com.dortaza.weism.widget.ImagePager.OnItemLongClickListener;

import java.util.ArrayList;
import java.util.List;

public class ComposeActivity extends BaseActivity implements
		View.OnClickListener, OnFriendsUpdatedListener, OnItemClickListener,
		OnItemLongClickListener {
	public static final String TAG = ComposeActivity.class.getCanonicalName();

	/**
	 * Keys read by initData. EXTRA_ID2 is read only at submit, to find the post that gets its
	 * new-replies mark.
	 */
	public static final String EXTRA_BOX = "extra_box";
	public static final String EXTRA_USER = "extra_user";
	public static final String EXTRA_ID1 = "extra_id1";
	public static final String EXTRA_ID2 = "extra_id2";
	public static final String EXTRA_ID3 = "extra_id3";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_CONTENT = "extra_content";
	public static final String EXTRA_RECIPIENTS = "extra_recipients";
	public static final String EXTRA_TYPE = "extra_type";
	public static final String EXTRA_ACTION = "extra_action";
	public static final String EXTRA_SOURCE_TYPE = "extra_source_type";
	public static final String EXTRA_IMAGES = "extra_images";
	public static final String EXTRA_ITEM = "extra_item";
	/**
	 * Key under which the whole draft is kept in the saved instance state. It is private because
	 * only onCreate and onSaveInstanceState use it.
	 */
	private static final String EXTRA_BUNDLE = "extra_bundle";

	/**
	 * Opens a new board post: the boards string becomes the recipients text. No EXTRA_ID1 is set,
	 * so fillCompose treats the item as new, and no source type is set, so initData falls back to
	 * POST.
	 */
	public static void startPost(Context context, String boards,
			String posttitle, String postcontent) {
		Intent intent = new Intent(context, ComposeActivity.class);
		intent.putExtra(EXTRA_TYPE, PostType.POST.toString());
		intent.putExtra(EXTRA_ACTION, PostAction.COMPOSE.toString());
		intent.putExtra(EXTRA_RECIPIENTS, boards);
		intent.putExtra(EXTRA_TITLE, posttitle);
		intent.putExtra(EXTRA_CONTENT, postcontent);
		context.startActivity(intent);
	}

	/**
	 * The same user name goes in as both EXTRA_USER and the recipients text, with an empty box,
	 * for a new mail.
	 */
	public static void startMailUser(Context context, String mailUser,
			String mailTitle, String mailContent) {
		Intent intent = new Intent(context, ComposeActivity.class);
		intent.putExtra(EXTRA_BOX, "");
		intent.putExtra(EXTRA_USER, mailUser);
		intent.putExtra(EXTRA_TITLE, mailTitle);
		intent.putExtra(EXTRA_CONTENT, mailContent);
		intent.putExtra(EXTRA_RECIPIENTS, mailUser);
		intent.putExtra(EXTRA_ACTION, PostAction.COMPOSE.toString());
		intent.putExtra(EXTRA_TYPE, PostType.MAIL.toString());
		intent.putExtra(EXTRA_SOURCE_TYPE, PostType.MAIL.toString());
		context.startActivity(intent);
	}

	/**
	 * Same as startMailUser but typed MSG, so fillCompose hides the title and allows a single
	 * image.
	 */
	public static void startMsgUser(Context context, String msgUser,
			String msgTitle, String msgContent) {
		Intent intent = new Intent(context, ComposeActivity.class);
		intent.putExtra(EXTRA_BOX, "");
		intent.putExtra(EXTRA_USER, msgUser);
		intent.putExtra(EXTRA_TITLE, msgTitle);
		intent.putExtra(EXTRA_CONTENT, msgContent);
		intent.putExtra(EXTRA_RECIPIENTS, msgUser);
		intent.putExtra(EXTRA_ACTION, PostAction.COMPOSE.toString());
		intent.putExtra(EXTRA_TYPE, PostType.MSG.toString());
		intent.putExtra(EXTRA_SOURCE_TYPE, PostType.MSG.toString());
		context.startActivity(intent);
	}

	private EditText mTitleET;
	private EditText mContentET;
	private MultiAutoCompleteTextView mBoardsET;
	private MultiAutoCompleteTextView mUsersET;
	private Button mSubmit;
	private Button mReset;

	/**
	 * The one draft being edited. It is null until onCreate restores it or the first onResume
	 * builds it.
	 */
	private PostItem mItem;
	/**
	 * Snapshot of the images at the first resume or the last saveView. onBackPressed compares
	 * against it to tell whether images changed since then.
	 */
	private ArrayList<Image> mOldImages = new ArrayList<Image>();

	/**
	 * Request code for the image picker, matched in onActivityResult.
	 */
	private static final int REQUEST_IMAGES = 1234;
	private static final int MAX_POST_IMAGES = 9;
	private static final int MAX_MSG_IMAGES = 1;
	/**
	 * Image limit handed to the picker; it is set only by setImages.
	 */
	private int mMaxImages;

	private View mAddImagesBtn;
	private HorizontalScrollView mPreviewContainer;
	private ImagePager mPreviewLT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compose);
		// The restored draft is taken before any view work, and initData skips building when mItem
		// is already set.
		if (savedInstanceState != null) {
			mItem = savedInstanceState.getParcelable(EXTRA_BUNDLE);
		}
		mTitleET = (EditText) findViewById(R.id.wrTitle);
		mContentET = (EditText) findViewById(R.id.wrContent);
		mBoardsET = (MultiAutoCompleteTextView) findViewById(R.id.wrBoards);
		// The board list arrives through a listener, so board suggestions appear only once it
		// fires.
		BoardInfoManager.getInstance().getBoards(
				new BoardInfosUpdateListener() {
					@Override
					public void onInfoUpdated(Status status, List<BoardInfo> boards) {
						ArrayAdapter<BoardInfo> adapter = new BoardInfoAutoCompleteTextAdapter(
								ComposeActivity.this,
								R.layout.simple_dropdown_item_1line, boards);
						mBoardsET.setAdapter(adapter);
					}
				});
		// The comma tokenizer completes each comma-separated entry on its own, so several boards
		// or users can be typed.
		mBoardsET.setTokenizer(new CommaTokenizer());
		mUsersET = (MultiAutoCompleteTextView) findViewById(R.id.wrUsers);
		mUsersET.setTokenizer(new CommaTokenizer());

		mSubmit = (Button) findViewById(R.id.wrSubmit);
		mSubmit.setOnClickListener(this);
		mAddImagesBtn = findViewById(R.id.menu_compose_picture);
		mAddImagesBtn.setOnClickListener(this);
		mPreviewLT = (ImagePager) findViewById(R.id.previewLT);
		mPreviewLT.setOnItemClickListener(this);
		mPreviewLT.setOnItemLongClickListener(this);
		mPreviewContainer = (HorizontalScrollView) findViewById(R.id.previewContainer);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the whole draft, so a recreated activity shows it instead of rereading the intent.
		outState.putParcelable(EXTRA_BUNDLE, mItem);
	}

	/**
	 * Records the limit for the picker and rebuilds the previews from mItem.images. The clear
	 * comes first because this runs on every resume and would otherwise add the same images again.
	 * With no images, the preview strip is hidden.
	 */
	private void setImages(int max) {
		mMaxImages = max;
		if (mItem.images.size() > 0) {
			mPreviewLT.clear();
			mPreviewLT.addViews(mItem.images);
			mPreviewContainer.setVisibility(View.VISIBLE);
		} else {
			mPreviewContainer.setVisibility(View.GONE);
		}

		mAddImagesBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * False until the first onResume. initData and the image snapshot happen once per instance,
	 * while fillView runs on every resume.
	 */
	private boolean mResumed = false;

	/**
	 * First shows one recipient field chosen by sendType, editable, and copies any non-null text
	 * into the fields; null values leave the field as it is. The action helper then narrows this.
	 * For example, a MODIFY of a post shows the filled boards field, then fillModify disables it.
	 */
	private void fillView() {
		PostItem item = mItem;
		mUsersET.setHint(R.string.write_users);
		if (mItem.sendType == PostType.POST) {
			mUsersET.setVisibility(View.GONE);
			if (item.recipients != null)
				mBoardsET.setText(item.recipients);
			mBoardsET.setVisibility(View.VISIBLE);
			mBoardsET.setEnabled(true);
		} else {
			mBoardsET.setVisibility(View.GONE);
			if (item.recipients != null)
				mUsersET.setText(item.recipients);
			mUsersET.setVisibility(View.VISIBLE);
			mUsersET.setEnabled(true);
		}
		if (item.title != null)
			mTitleET.setText(item.title);
		mTitleET.setEnabled(true);
		if (item.content != null)
			mContentET.setText(item.content);
		mContentET.setEnabled(true);

		switch (item.action) {
		case DELETE:
			fillDelete(item);
			getSupportActionBar().setTitle(R.string.compose_delete);
			break;
		case MODIFY:
			fillModify(item);
			getSupportActionBar().setTitle(R.string.compose_modify);
			break;
		case COMPOSE:
			fillCompose(item);
			break;
		case FORWARD:
			fillForward(item);
			break;
		default:
			break;
		}
	}

	/**
	 * Recipients are fixed when modifying; only the title and content stay editable, with the
	 * cursor at the start of the content.
	 */
	private void fillModify(PostItem item) {
		mBoardsET.setEnabled(false);
		mUsersET.setEnabled(false);
		mSubmit.setText(R.string.write_modify);
		mContentET.requestFocus();
		mContentET.setSelection(0);
	}

	private void fillCompose(PostItem item) {
		// No id means a fresh item; an id marks a reply to an existing post, mail or message.
		boolean isNew = (item.id == null);
		switch (item.sendType) {
		case POST:
			if (isNew) {
				// A new post goes to the boards field when no board is given, otherwise straight
				// to the title.
				if (item.recipients.length() == 0) {
					mBoardsET.requestFocus();
					mBoardsET.setSelection(0);
				} else {
					mTitleET.requestFocus();
					mTitleET.setSelection(0);
				}
				mSubmit.setText(R.string.write_new_post);
			} else {
				mBoardsET.setEnabled(false);
				mSubmit.setText(R.string.write_reply_post);
			}
			setImages(MAX_POST_IMAGES);
			getSupportActionBar().setTitle(R.string.compose_compose_post);
			break;
		case MAIL:
		case MSG:
			if (isNew) {
				if (item.recipients.length() == 0) {
					mUsersET.requestFocus();
					mUsersET.setSelection(0);
				} else {
					// With a recipient already given, a mail starts at the title and a message at
					// the content, since messages have no title.
					EditText et = item.sendType == PostType.MAIL ? mTitleET
							: mContentET;
					et.requestFocus();
					et.setSelection(0);
				}
				if (item.sendType == PostType.MAIL) {
					mSubmit.setText(R.string.write_new_mail);
				} else {
					mTitleET.setVisibility(View.GONE);
					mSubmit.setText(R.string.write_new_msg);
				}
			} else {
				// A reply keeps its recipient fixed. A message reply also locks the title.
				mUsersET.setEnabled(false);
				if (item.sendType == PostType.MAIL) {
					mSubmit.setText(R.string.write_reply_mail);
				} else {
					mTitleET.setEnabled(false);
					mSubmit.setText(R.string.write_reply_msg);
				}
			}
			// Only messages get the image limit of one. The mail branch never calls setImages, so
			// mMaxImages keeps its earlier value.
			if (item.sendType == PostType.MSG) {
				setImages(MAX_MSG_IMAGES);
				mTitleET.setVisibility(View.GONE);
				getSupportActionBar().setTitle(R.string.compose_compose_msg);
			} else {
				getSupportActionBar().setTitle(R.string.compose_compose_mail);
			}
			break;
		default:
			break;
		}
		// Any reply ends with focus in the content, overriding the focus set above.
		if (!isNew) {
			mContentET.requestFocus();
			mContentET.setSelection(0);
		}
	}

	private void fillForward(PostItem item) {
		switch (item.sendType) {
		case POST:
			mBoardsET.requestFocus();
			mBoardsET.setSelection(0);
			mSubmit.setText(R.string.write_forward);
			getSupportActionBar().setTitle(R.string.compose_forward_post);
			break;
		case MAIL:
			mUsersET.requestFocus();
			// The whole user text is selected, so typing replaces the prefilled recipient.
			mUsersET.setSelection(0, mUsersET.getText().length());
			mUsersET.setHint(R.string.write_users_forwardm);
			mSubmit.setText(R.string.write_forwardm);
			getSupportActionBar().setTitle(R.string.compose_forward_mail);
			break;
		default:
			break;
		}
		// Forwarded title and content are sent as they are, so both are locked; only the target
		// can be edited.
		mContentET.setEnabled(false);
		mTitleET.setEnabled(false);
	}

	/**
	 * Deletion edits nothing, so every field is locked and only the submit button acts.
	 */
	private void fillDelete(PostItem item) {
		mContentET.setEnabled(false);
		mTitleET.setEnabled(false);
		mBoardsET.setEnabled(false);
		mUsersET.setEnabled(false);
		mSubmit.setText(R.string.write_delete);
	}

	/**
	 * Runs only when no draft was restored.
	 */
	private void initData() {
		if (mItem == null) {
			Intent intent = getIntent();
			// A whole PostItem wins: it is cloned and the loose extras are ignored.
			if (intent.hasExtra(EXTRA_ITEM)) {
				PostItem item = intent.getParcelableExtra(EXTRA_ITEM);
				mItem = PostItem.clone(item);
				return;
			} else {
				mItem = new PostItem();
			}
			// EXTRA_TYPE and EXTRA_ACTION must be present and must match enum names, since valueOf
			// rejects null or unknown names.
			mItem.sendType = PostType.valueOf(intent
					.getStringExtra(EXTRA_TYPE));
			mItem.action = PostAction.valueOf(intent
					.getStringExtra(EXTRA_ACTION));
			String sourceType = intent.getStringExtra(EXTRA_SOURCE_TYPE);
			if (sourceType != null) {
				mItem.sourceType = PostType.valueOf(sourceType);
			} else {
				// startPost sends no source type, so posts default to POST here.
				mItem.sourceType = PostType.POST;
			}

			// EXTRA_ID1 becomes the id; when it is absent, the id stays null and the item counts
			// as new.
			mItem.id = intent.getStringExtra(EXTRA_ID1);
			mItem.box = intent.getStringExtra(EXTRA_BOX);
			mItem.user = intent.getStringExtra(EXTRA_USER);

			mItem.title = intent.getStringExtra(EXTRA_TITLE);
			mItem.content = intent.getStringExtra(EXTRA_CONTENT);
			mItem.recipients = intent.getStringExtra(EXTRA_RECIPIENTS);

			// A forward with no given recipients gets empty text, so the recipient field starts
			// blank rather than null.
			if (mItem.action == PostAction.FORWARD && mItem.recipients == null) {
				mItem.recipients = "";
			}
		}
	}

	/**
	 * Recipients are read from whichever field matches sendType. The image snapshot is refreshed
	 * at the same time, so later comparisons start from here.
	 */
	private void saveView() {
		mItem.title = mTitleET.getText().toString();
		mItem.content = mContentET.getText().toString();
		if (mItem.sendType == PostType.POST) {
			mItem.recipients = mBoardsET.getText().toString();
		} else {
			mItem.recipients = mUsersET.getText().toString();
		}
		mOldImages.clear();
		mOldImages.addAll(mItem.images);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Friend updates stop while the screen is hidden, and the fields are saved so fillView can
		// restore them on resume.
		UserManager.getInstance().removeFriendListener(this);
		ViewUtils.hideInput(this);
		saveView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A guest or empty user gets a dialog. The positive button opens login, and any button or
		// a cancel closes this screen.
		if (UserManager.getInstance().isGuest()
				|| UserManager.getInstance().isEmptyUser()) {
			// pop UI
			DialogInterface.OnClickListener lsn = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (DialogInterface.BUTTON_POSITIVE == which) {
						Intenter.startLogin(ComposeActivity.this, true);
					}
					finish();
				}
			};
			Dialog dialog = createDialog(R.string.compose_guest_hint, lsn, lsn);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();

		} else {
			UserManager.getInstance().loadFriends(this, false);
		}
		// fillView still runs below, after the dialog is shown and on every later resume.
		if (!mResumed) {
			mResumed = true;
			initData();
			mOldImages.clear();
			mOldImages.addAll(mItem.images);
		}
		fillView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wrSubmit:
			// Text is saved first, so the clone sent holds what is typed now.
			saveView();
			PostItem item = PostItem.clone(mItem);
			// A reply to a board post (id set, POST as both send and source type, COMPOSE action)
			// marks the post found by box and EXTRA_ID2 as having new replies, if that post
			// exists.
			if (item.id != null && item.sendType == PostType.POST
					&& item.sourceType == PostType.POST
					&& (item.action == PostAction.COMPOSE)) {
				Post post = Post.getPost(mItem.box, getIntent().getStringExtra(
						EXTRA_ID2));
				if (post != null) {
					post.setHasNewReplies();
				}
			}
			SendManager.getInstance().send(this, item);
			finish();
			break;
		case R.id.menu_compose_picture:
			// The picker gets the current images and the limit; its result arrives in
			// onActivityResult.
			GalleryPickerActivity.start(this, REQUEST_IMAGES, mItem.images,
					mMaxImages);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFriendsUpdated(Status status, List<User> items) {
		// On failure an error is shown, but suggestions are still built from the items given.
		if (status != Status.STATUS_OK) {
			showError(R.string.load_friends_fail);
		}
		ArrayList<User> users = new ArrayList<User>();
		final User user = UserManager.getInstance().getCurrentUser();
		boolean found = false;
		// The current user leads the suggestions unless already among the friends. Example:
		// friends [a, b] and current user c give [c, a, b]; with current user a, the result is [a,
		// b].
		for (User u : items) {
			if (u.id().equals(user.id())) {
				found = true;
				break;
			}
		}
		if (!found) {
			users.add(user);
		}
		users.addAll(items);
		ArrayAdapter<User> adapter = new UserInfoAutoCompleteTextAdapter(this,
				R.layout.simple_dropdown_item_1line, users);
		mUsersET.setAdapter(adapter);
	}

	/**
	 * Passes a whole item, as DraftsActivity does for drafts; initData clones it and ignores the
	 * loose extras.
	 */
	public static void startComposeItem(Context context, PostItem item) {
		Intent intent = new Intent(context, ComposeActivity.class);
		intent.putExtra(EXTRA_ITEM, item);
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_IMAGES:
			if (resultCode == Activity.RESULT_OK) {
				// The picker's list replaces the images wholesale, and a cancel keeps the old
				// ones. The previews are rebuilt by setImages when fillView runs on the following
				// resume, for posts and messages.
				mItem.images = data.getParcelableArrayListExtra("extra_items");
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// old takes the text as last saved and the image snapshot, before saveView brings in the
		// current fields. needSave then compares the two states.
		PostItem old = PostItem.clone(mItem);
		old.images.clear();
		old.images.addAll(mOldImages);
		saveView();
		if (PostItem.needSave(mItem, old)) {
			AlertDialog alert = new AlertDialog.Builder(this).setPositiveButton(
					R.string.btn_confirm,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming stores a clone marked FAILED through SendManager, then
							// leaves; cancel leaves without storing.
							PostItem item = PostItem.clone(mItem);
							item.status = PostStatus.FAILED;
							SendManager.getInstance().save(item);
							ComposeActivity.super.onBackPressed();
						}
					}).setNegativeButton(R.string.btn_cancel,
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ComposeActivity.super.onBackPressed();
						}
					}).setTitle(R.string.draft_save_hint).create();
			alert.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(View parent, View v, int position) {
		// A tap removes the image from the list and the preview at the same position, keeping the
		// two aligned. The strip hides once empty.
		mItem.images.remove(position);
		mPreviewLT.removeView(position);
		if (mItem.images.size() == 0) {
			mPreviewContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onItemLongClick(View parent, View v, int position) {
		// A long press opens the image in the full gallery and consumes the event.
		GalleryActivity.start(this, mItem.images, position);
		return true;
	}
}
