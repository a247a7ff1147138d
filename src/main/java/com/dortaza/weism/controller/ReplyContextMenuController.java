/*
 * Builds and handles the long-press menu for a reply, or for a board's last post, in a box list or
 * a post list. The provider maps a row view to its item. onCreateContextMenu picks the visible
 * entries from the item's level, ids, author and the Mode. onContextItemSelected resolves the same
 * item again and turns the chosen entry into a compose screen, a confirmed delete request,
 * navigation, a copy or an image share. Progress and errors are shown only when the context is a
 * Shower, and delete results go back to the provider.
 */
package com.dortaza.weism.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.activity.ComposeActivity;
import com.dortaza.weism.activity.PostActivity;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.data.basic.BaseBoxItem;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.BoardInfo;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.posts.TermModeBoard;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.image.convertor.TextToImageService;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.Log;
import com.dortaza.weism.util.ViewUtils;

public class ReplyContextMenuController {
    private Context mContext;
    /**
     * Maps a row view to its item and receives the result of a delete.
     */
    private ItemContextMenuProvider mProvider;
    private static final String TAG = ReplyContextMenuController.class.getCanonicalName();
    private Mode mMode;

    /**
     * BOX shows the "origin" entry and hides "by user"; POST does the opposite.
     */
    public static enum Mode {
        BOX, POST,
    }

    public ReplyContextMenuController(Context context,
                                      ItemContextMenuProvider provider,
                                      Mode mode) {
        mContext = context;
        mProvider = provider;
        mMode = mode;
    }

    /**
     * Framework entry point; a null menuInfo produces no menu, and the cast assumes the menu came
     * from an AdapterView row.
     */
    public void onCreateContextMenu(MenuInflater inflater,
                                    ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (info != null) {
            View view = info.targetView;
            onCreateContextMenu(inflater, menu, view);
        }
    }

    public void onCreateContextMenu(MenuInflater inflater, Menu menu, View view) {
        onCreateContextMenu(inflater, menu, view, false);
    }

    /**
     * force builds the menu even for items below level 3 or without an author; a BoardInfo row
     * stands for its last post, and any other item type gives no menu.
     */
    public void onCreateContextMenu(MenuInflater inflater,
                                    Menu menu, View view, boolean force) {
        BaseBoxItem item_ = (BaseBoxItem) mProvider.getCurrentItem(view);
        Reply item = null;
        if (item_ instanceof Reply) {
            item = (Reply) item_;
        } else if (item_ instanceof BoardInfo) {
            BoardInfo b = (BoardInfo) item_;
            item = b.getLastPost();
        }
        if (item == null) {
            return;
        }
        // Without force the menu needs level of at least 3 and a non-null user: level 2 with user
        // "abc" inflates nothing, and level 3 with a null user also inflates nothing.
        if (!(item.level() < 3
                || item.user() == null)
                || force) {
            String username = UserManager.getInstance().getCurrentUserUniqueId();
            boolean enabled1 = false;
            boolean isSelf = false;
            // Reply, URL and share entries, and the self group, need user, rid and pid all
            // non-null.
            if (item.user() != null
                    && item.rid() != null && item.pid() != null) {
                // Only the item's user is lowercased, so an author "Abc" matches a current id
                // "abc" but not "Abc".
                isSelf = username != null
                        && username.equals(
                        item.user().toLowerCase());
                enabled1 = true;
            }
            // Inflates the whole resource into the given menu, then hides entries one by one.
            inflater.inflate(R.menu.post, menu);
            int[] itemWithID = new int[]{
                    R.id.menu_post_reply,
                    R.id.menu_post_url,
                    R.id.menu_post_share,
            };
            for (int id : itemWithID) {
                menu.findItem(id).setVisible(enabled1);
            }
            menu.setGroupVisible(R.id.menu_self, isSelf);
            menu.findItem(R.id.menu_post_origin).setVisible(mMode == Mode.BOX);
            menu.findItem(R.id.menu_post_by_user).setVisible(mMode == Mode.POST);
            // Thread mail-forward is offered only when rid and pid are equal.
            menu.findItem(R.id.menu_thread_forwardm).setVisible(
                    item.rid() != null && item.rid().equals(item.pid())
            );
            MenuItem itemCopy = menu.findItem(R.id.menu_post_copy);
            if (itemCopy != null) {
                // Hides copy below level 3, which can only happen here when force is set.
                itemCopy.setVisible(item.level() >= 3);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Assumes the menu info is an AdapterContextMenuInfo; its target view leads back to the
        // row and the item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        View view = info.targetView;
        return onContextItemSelected(view, item.getItemId());
    }

    /**
     * Returns true for a handled entry and false when the view has no item or the id is unknown.
     */
    public boolean onContextItemSelected(View view, final int itemId) {
        // The row holder from the view tag is used only by share, to expand and restore collapsed
        // content.
        ReplyItemHolder holder = (ReplyItemHolder) view.getTag();
        Object obj = mProvider.getCurrentItem(view);
        if (obj == null) {
            return false;
        }
        // Shower is optional, so every progress, error and dismiss call is guarded by a null
        // check.
        final Shower shower = mContext instanceof Shower ? (Shower) mContext : null;
        final Reply reply;
        if (obj instanceof BoardInfo) {
            reply = ((BoardInfo) obj).getLastPost();
        } else {
            reply = (Reply) obj;
        }

        Pair<String, Integer> pair;
        String board_;
        // The box string is parsed by TermModeBoard.parseModeBoard, and only the first part of the
        // pair is used as the board for every action below.
        board_ = reply.box();
        pair = TermModeBoard.parseModeBoard(board_);
        final String board = pair.first;

        switch (itemId) {
            // Private message to the author: recipient and user are the author, the title is empty
            // and the content is the reply's refer title.
            case R.id.menu_post_msg: {
                Intent i = new Intent(mContext, ComposeActivity.class);
                i.putExtra("extra_type", SendManager.PostType.MSG.toString());
                i.putExtra("extra_source_type", SendManager.PostType.MSG.toString());
                i.putExtra("extra_action", SendManager.PostAction.COMPOSE.toString());
                i.putExtra("extra_box", board);
                i.putExtra("extra_id1", reply.rid());
                i.putExtra("extra_user", reply.user());
                i.putExtra("extra_title", "");
                i.putExtra("extra_content", reply.getTitleInRefer());
                i.putExtra("extra_recipients", reply.user());
                mContext.startActivity(i);
                return true;
            }

            // These entries share a POST compose intent addressed to the board; the branches below
            // override action, type, title, content or recipients.
            case R.id.menu_post_reply:
            case R.id.menu_post_forward:
            case R.id.menu_post_forwardm:
            case R.id.menu_post_modify:
            case R.id.menu_post_email:
            case R.id.menu_thread_forwardm: {
                Intent i = new Intent(mContext, ComposeActivity.class);
                i.putExtra("extra_type", SendManager.PostType.POST.toString());
                i.putExtra("extra_source_type", SendManager.PostType.POST.toString());
                i.putExtra("extra_action", SendManager.PostAction.COMPOSE.toString());
                i.putExtra("extra_box", board);
                i.putExtra("extra_id1", reply.rid());
                i.putExtra("extra_user", reply.user());
                i.putExtra("extra_recipients", board);
                // Modify edits the raw title and content in place.
                if (itemId == R.id.menu_post_modify) {
                    i.putExtra("extra_action", SendManager.PostAction.MODIFY.toString());
                    i.putExtra("extra_title", reply.getRawTitle());
                    i.putExtra("extra_content", reply.getRawContent());
                } else if (itemId == R.id.menu_post_forward) {
                    i.putExtra("extra_action", SendManager.PostAction.FORWARD.toString());
                    i.putExtra("extra_title", reply.getTitleInForward());
                    i.putExtra("extra_content", reply.getContentInForward());
                    i.putExtra("extra_recipients", "");
                } else if (itemId == R.id.menu_post_forwardm
                        || itemId == R.id.menu_thread_forwardm) {
                    i.putExtra("extra_action", SendManager.PostAction.FORWARD.toString());
                    i.putExtra("extra_type", SendManager.PostType.MAIL.toString());
                    i.putExtra("extra_title", reply.getTitleInForwardMail());
                    i.putExtra("extra_content", reply.getContentInForwardMail());
                    i.putExtra("extra_recipients", App.getCurrentApplication().getPreferences().getUsername());
                    if (itemId == R.id.menu_thread_forwardm) {
                        i.putExtra("extra_source_type", SendManager.PostType.THREAD.toString());
                    }
                } else if (itemId == R.id.menu_post_email) {
                    if (reply.rid() == null) {
                        i.putExtra("extra_id1", "0");
                    }
                    i.putExtra("extra_type", SendManager.PostType.MAIL.toString());
                    i.putExtra("extra_title", reply.getTitleInRefer());
                    i.putExtra("extra_content", reply.getContentInRefer());
                    i.putExtra("extra_recipients", reply.user());
                } else {
                    i.putExtra("extra_title", reply.getTitleInRefer());
                    i.putExtra("extra_content", reply.getContentInRefer());
                    i.putExtra("extra_id2", reply.pid());
                }
                mContext.startActivity(i);
                return true;
            }

            // Delete asks for confirmation first; rid is captured now for use in the dialog
            // callback.
            case R.id.menu_post_delete: {
                // confirm dialog
                final String rid = reply.rid();
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setPositiveButton(R.string.btn_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog_, int which_) {
                                        PostItem sender = new PostItem();
                                        sender.action = SendManager.PostAction.DELETE;
                                        sender.id = rid;
                                        sender.box = board;
                                        sender.sendType = SendManager.PostType.POST;
                                        if (shower != null) {
                                            shower.showProgress(R.string.send_deleting, false);
                                        }
                                        // The callback hands the original view and item to the
                                        // provider with the status, then clears the progress.
                                        SendManager.getInstance().execute(sender, new SmthHelper.SmthActionListener() {
                                            @Override
                                            public void onActionDone(long seq, Status status, int id) {
                                                mProvider.onItemActionDone(R.id.menu_post_delete,
                                                        view, obj, status);
                                                if (shower != null) {
                                                    shower.dismissProgress();
                                                }
                                            }
                                        });
                                    }
                                })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .setTitle(R.string.delete_title)
                        .create();
                dialog.show();
                return true;
            }

            case R.id.menu_post_skip_downward:
                Toast.makeText(mContext, "skipping to the last floor", Toast.LENGTH_SHORT).show();
                return true;

            case R.id.menu_post_origin:
                // When pid equals rid the item opens directly by pid; otherwise its position is
                // looked up first.
                if (reply.pid() != null && reply.pid().equals(reply.rid())) {
                    PostActivity.start(mContext, board, reply.pid(), null);
                } else {
                    if (shower != null) {
                        shower.showProgress(R.string.content_loading, true);
                    }
                    // Items with an arKey get their post id through getARPostId, and any non-OK
                    // status is shown as "post not exist".
                    if (reply.arKey() != null) {
                        SmthHelper.getInstance().getARPostId(reply, new SmthHelper.SmthSinglePostListener() {
                            @Override
                            public void onGetSinglePostDone(long seq, Status status, Reply reply) {
                                if (shower != null) {
                                    shower.dismissProgress();
                                }
                                if (status == Status.STATUS_OK) {
                                    PostActivity.start(mContext, board, reply.pid(), null);
                                } else if (shower != null) {
                                    shower.showError(R.string.error_post_not_exist);
                                }
                            }
                        });
                    } else {
                        // Other items ask for the start info of board, pid and rid, then open at
                        // the returned pid, rid and page.
                        SmthHelper.getInstance().getPostStartInfo(board, reply.pid(), reply.rid(), new SmthHelper.SmthSinglePostListener() {
                            @Override
                            public void onGetSinglePostDone(long seq, Status status, Reply replyInfo) {
                                if (shower != null) {
                                    shower.dismissProgress();
                                }
                                if (status == Status.STATUS_OK) {
                                    PostActivity.startFromPost(mContext, board, replyInfo.pid(), replyInfo.rid(), replyInfo.page());
                                } else if (shower == null) {
                                    return;
                                } else if (status == Status.STATUS_NETWORK_ERR) {
                                    shower.showError(R.string.error_net);
                                } else {
                                    shower.showError(R.string.error_unknown);
                                }
                            }
                        });
                    }

                }
                return true;

            case R.id.menu_post_url:
                // Opens the post's web URL in a browser.
                Intenter.startBrowser(mContext, SmthHelper.getPostUrl(reply));
                return true;
            case R.id.menu_post_by_user:
                // Lists posts in this board by the same author, starting from pid.
                PostActivity.startByUser(mContext, board, reply.pid(), reply.user());
                return true;
            case R.id.menu_post_copy:
                ViewUtils.copyText(mContext, reply.getFormattedContent().toString());
                // This path ends with break and so reaches the final return true, like the
                // other handled actions.
                if (shower != null) {
                    shower.showError(R.string.copy_done);
                }
                break;
            case R.id.menu_post_share: {
                // Items below level 3 show an error and stop here, and the entry still counts as
                // handled.
                if (reply.level() < 3) {
                    if (shower != null) {
                        shower.showError(R.string.error_can_not_share_yet);
                    }
                    return true;
                }
                if (shower != null) {
                    shower.showProgress(R.string.share_preparing, false);
                }
                final String text = reply.getShareContent();
                final String title = reply.getShareTitle();
                // A collapsed row is expanded so the snapshot captures the full content, then
                // collapsed again in onDone.
                final boolean restoreContent = holder.isCollapsed();
                final View snapshot = view.findViewById(R.id.snapshotLO);
                if (restoreContent) {
                    holder.setCollapse(false);
                }
                // Deferred with view.post so the conversion runs on a later UI pass, after the
                // expand has been applied.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        TextToImageService.getInstance().convert(snapshot, new TextToImageService.TIOptions(), new TextToImageService.TextToImageConvertListener() {
                            @Override
                            public void onProgress(long seq, int arg1) {
                                Log.i(TAG, "done");
                            }

                            @Override
                            public void onDone(long seq, TextToImageService.Status status, String filename) {
                                if (restoreContent) {
                                    holder.setCollapse(true);
                                }
                                if (status != TextToImageService.Status.STATUS_OK) {
                                    Toast t = Toast.makeText(mContext, R.string.share_fail, Toast.LENGTH_SHORT);
                                    t.show();
                                }
                                // The share sheet opens whatever the conversion status is, with
                                // the returned filename next to the text and title.
                                Intenter.startShare(mContext, title, text, filename, mContext.getString(R.string.share_title));
                                if (shower != null) {
                                    shower.dismissProgress();
                                }
                                Log.i(TAG, "done2");
                            }
                        });
                    }
                });
                Log.i(TAG, "share");
            }
            return true;
            default:
                return false;
        }
        return true;
    }
}
