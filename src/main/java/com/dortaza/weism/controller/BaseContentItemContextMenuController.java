/*
 * Builds and handles the long-press menu for content items in an adapter list. The provider maps
 * the pressed row view to its item; the item's type picks the menu resource, and some groups are
 * then hidden. A selected entry either looks up and opens the original post, starts
 * ComposeActivity with string extras, copies text, opens a browser, or deletes after confirmation
 * through SendManager. When the context is a Shower, it shows progress and messages. After a
 * delete, the provider is told the result.
 */
package com.dortaza.weism.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dortaza.weism.R;
import com.dortaza.weism.activity.ComposeActivity;
import com.dortaza.weism.activity.PostActivity;
import com.dortaza.weism.activity.Shower;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.basic.InfoBoxManager;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.ContentInterfaces;
import com.dortaza.weism.data.messages.Like;
import com.dortaza.weism.data.messages.Mail;
import com.dortaza.weism.data.messages.Msg;
import com.dortaza.weism.data.messages.Refer;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.posts.PostItem;
import com.dortaza.weism.data.smth.SendManager;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.data.user.UserManager;
import com.dortaza.weism.util.Intenter;
import com.dortaza.weism.util.ViewUtils;

public class BaseContentItemContextMenuController {
  private static final String TAG = BaseContentItemContextMenuController.class.getSimpleName();

  private Context mContext;

  /**
   * Supplies the item behind a row view and receives the result of a delete.
   */
  private ItemContextMenuProvider mProvider;

  public BaseContentItemContextMenuController(Context context, ItemContextMenuProvider provider) {
    mContext = context;
    mProvider = provider;
  }

  /**
   * Nothing is inflated when menuInfo is null or the provider returns null for the row. Mail, Msg,
   * Like and Refer each get their own menu. For a Refer, the content-exists group is hidden when
   * pid is null.
   */
  public void onCreateContextMenu(MenuInflater inflater, ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    if (info != null) {
      View view = info.targetView;
      Object object = mProvider.getCurrentItem(view);
      if (object != null) {
        if (object instanceof Mail) {
          inflater.inflate(R.menu.mail, menu);
        } else if (object instanceof Msg) {
          inflater.inflate(R.menu.msg, menu);
        } else if (object instanceof Like) {
          inflater.inflate(R.menu.like, menu);
        } else if (object instanceof Refer) {
          inflater.inflate(R.menu.refer, menu);
          menu.setGroupVisible(R.id.menu_content_exists, ((Refer) object).pid() != null);
        }
        // The provider must return a BaseContentItem for any row, because this cast runs whatever
        // the item's type.
        BaseContentItem item = (BaseContentItem) object;
        // Only the item's user is lowercased before comparing. For example, an author "Foo"
        // against a current id "foo" counts as self and hides the menu_not_self group.
        menu.setGroupVisible(R.id.menu_not_self,
            !item.user().toLowerCase().equals(UserManager.getInstance().getCurrentUserUniqueId()));
        MenuItem mi = menu.findItem(R.id.menu_post_copy);
        // findItem returns null when the inflated menu has no copy entry. Copy is offered only for
        // items at level 3 or above.
        if (mi != null) {
          mi.setVisible(item.level() >= 3);
        }
      }
    }
  }

  /**
   * Returns true when an entry is handled. It returns false when the row has no item or the id is
   * not one of the cases, so other handlers may take it. The menu info must be an
   * AdapterContextMenuInfo.
   */
  public boolean onContextItemSelected(MenuItem menuItem) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
    final View view = info.targetView;
    final BaseContentItem item = (BaseContentItem) mProvider.getCurrentItem(view);
    if (item == null) {
      return false;
    } else {
      // Null when the context is not a Shower. Each use below guards against that.
      final Shower shower = mContext instanceof Shower ? (Shower) mContext : null;
      switch (menuItem.getItemId()) {
        case R.id.menu_post_origin:
          // This entry assumes the item is a Refer. The original post is located asynchronously,
          // and the progress shown here is dismissed in the callback before the status is checked.
          final Refer refer = (Refer) item;
          if (shower != null) {
            shower.showProgress(R.string.content_loading, true);
          }
          SmthHelper.getInstance().getPostStartInfo(refer.board(), refer.pid(), refer.rid(),
              new SmthHelper.SmthSinglePostListener() {
                @Override
                public void onGetSinglePostDone(long seq, Status status, Reply reply) {
                  if (shower != null) {
                    shower.dismissProgress();
                  }
                  if (status == Status.STATUS_OK) {
                    // The reply's page makes PostActivity open on the page that holds the referred
                    // reply.
                    PostActivity.startFromPost(mContext, refer.board(), refer.pid(), refer.rid(), reply.page());
                  } else if (status == Status.STATUS_NETWORK_ERR) {
                    if (shower != null) {
                      shower.showError(R.string.error_net);
                    }
                  } else {
                    if (shower != null) {
                      shower.showError(R.string.error_unknown);
                    }
                  }
                }
              });
          return true;
        // Replies to a Refer as a board post. The board is both the box and the recipient, and rid
        // is the id being replied to.
        case R.id.menu_post_reply: {
          Refer r = (Refer) item;
          Intent intent = new Intent(mContext, ComposeActivity.class);
          intent.putExtra("extra_type", SendManager.PostType.POST.toString());
          intent.putExtra("extra_source_type", SendManager.PostType.POST.toString());
          intent.putExtra("extra_action", SendManager.PostAction.COMPOSE.toString());
          intent.putExtra("extra_box", r.board());
          intent.putExtra("extra_id1", r.rid());
          intent.putExtra("extra_user", r.user());
          intent.putExtra("extra_title", r.getTitleInRefer());
          intent.putExtra("extra_content", r.getContentInRefer());
          intent.putExtra("extra_recipients", r.board());
          mContext.startActivity(intent);
          return true;
        }
        // Both forward entries share this case. forwardm sends as mail using the ForwardMailable
        // texts; the other sends as a post using the Forwardable texts, so the item must implement
        // the matching interface.
        case R.id.menu_post_forward:
        case R.id.menu_post_forwardm: {
          Intent intent = new Intent(mContext, ComposeActivity.class);
          intent.putExtra("extra_action", SendManager.PostAction.FORWARD.toString());
          if (menuItem.getItemId() == R.id.menu_post_forwardm) {
            intent.putExtra("extra_type", SendManager.PostType.MAIL.toString());
            ContentInterfaces.ForwardMailable forwardable = (ContentInterfaces.ForwardMailable) item;
            intent.putExtra("extra_title", forwardable.getTitleInForwardMail());
            intent.putExtra("extra_content", forwardable.getContentInForwardMail());
          } else {
            intent.putExtra("extra_type", SendManager.PostType.POST.toString());
            ContentInterfaces.Forwardable forwardable = (ContentInterfaces.Forwardable) item;
            intent.putExtra("extra_title", forwardable.getTitleInForward());
            intent.putExtra("extra_content", forwardable.getContentInForward());
          }
          // The source type is set only for Mail and Msg; other items send no extra_source_type.
          if (item instanceof Mail) {
            intent.putExtra("extra_source_type", SendManager.PostType.MAIL.toString());
          } else if (item instanceof Msg) {
            intent.putExtra("extra_source_type", SendManager.PostType.MSG.toString());
          }
          intent.putExtra("extra_box", item.box());
          intent.putExtra("extra_id1", item.id());
          intent.putExtra("extra_user", item.user());
          mContext.startActivity(intent);
          return true;
        }
        // Mails the item's author. A Refer supplies board and rid as source, and a Mail supplies
        // box and id; any other type sends neither extra_box nor extra_id1.
        case R.id.menu_post_email: {
          Intent intent = new Intent(mContext, ComposeActivity.class);
          intent.putExtra("extra_type", SendManager.PostType.MAIL.toString());
          intent.putExtra("extra_action", SendManager.PostAction.COMPOSE.toString());
          if (item instanceof Refer) {
            Refer r = (Refer) item;
            intent.putExtra("extra_source_type", SendManager.PostType.POST.toString());
            intent.putExtra("extra_box", r.board());
            intent.putExtra("extra_id1", r.rid());
          } else if (item instanceof Mail) {
            Mail m = (Mail) item;
            intent.putExtra("extra_source_type", SendManager.PostType.MAIL.toString());
            intent.putExtra("extra_box", m.box());
            intent.putExtra("extra_id1", m.id());
          }
          intent.putExtra("extra_user", item.user());
          intent.putExtra("extra_title", item.getTitleInRefer());
          intent.putExtra("extra_content", item.getContentInRefer());
          intent.putExtra("extra_recipients", item.user());
          mContext.startActivity(intent);
          return true;
        }
        // Sends a message to the author with the raw title and empty content, so only the reply
        // header is prefilled.
        case R.id.menu_post_msg: {
          Intent intent = new Intent(mContext, ComposeActivity.class);
          intent.putExtra("extra_type", SendManager.PostType.MSG.toString());
          intent.putExtra("extra_source_type", SendManager.PostType.MSG.toString());
          intent.putExtra("extra_action", SendManager.PostAction.COMPOSE.toString());
          intent.putExtra("extra_box", item.box());
          intent.putExtra("extra_id1", item.id());
          intent.putExtra("extra_user", item.user());
          intent.putExtra("extra_title", item.getRawTitle());
          intent.putExtra("extra_content", "");
          intent.putExtra("extra_recipients", item.user());
          mContext.startActivity(intent);
          return true;
        }
        case R.id.menu_post_copy:
          // Copies the formatted content as plain text; showError is used here only to display the
          // copy-done notice.
          ViewUtils.copyText(mContext, item.getFormattedContent().toString());
          if (shower != null) {
            shower.showError(R.string.copy_done);
          }
          return true;
        case R.id.menu_post_url:
          // The browser gets the URL that InfoBoxManager builds for this item.
          Intenter.startBrowser(mContext, InfoBoxManager.getBoxContentUrl(item));
          return true;
        // Nothing is deleted until the confirm button is pressed; cancel has no listener and only
        // closes the dialog.
        case R.id.menu_post_delete: {
          AlertDialog dialog = new AlertDialog.Builder(mContext)
              .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // The delete request carries the item's id and box, and its send type comes from
                  // the item's class: Mail, Msg or Refer.
                  PostItem postItem = new PostItem();
                  postItem.action = SendManager.PostAction.DELETE;
                  postItem.id = item.id();
                  postItem.box = item.box();
                  if (item instanceof Mail) {
                    postItem.sendType = SendManager.PostType.MAIL;
                  } else if (item instanceof Msg) {
                    postItem.sendType = SendManager.PostType.MSG;
                  } else if (item instanceof Refer) {
                    postItem.sendType = SendManager.PostType.REFER;
                  }
                  if (shower != null) {
                    shower.showProgress(R.string.send_deleting, false);
                  }
                  SendManager.getInstance().execute(postItem, new SmthHelper.SmthActionListener() {
                    @Override
                    public void onActionDone(long seq, Status status, int sendId) {
                      // The provider is told of every outcome, success or failure, with the menu
                      // id, row view, item and status, so it can update the list.
                      mProvider.onItemActionDone(R.id.menu_post_delete, view, item, status);
                      if (shower != null) {
                        shower.dismissProgress();
                      }
                    }
                  });
                }
              }).setNegativeButton(R.string.btn_cancel, null)
              .setTitle(R.string.delete_title)
              .create();
          dialog.show();
        }
        // Returns true as soon as the dialog is shown, before the user confirms or the delete
        // finishes.
        return true;
        // Ids not handled above fall through to false.
        default:
          return false;
      }
    }
  }

}
