/*
 * Represents one post on a board, either the thread's head post or a reply to it, as a loadable
 * content item. fetch asks SmthHelper for the single post and hands the result to onFetch. setPost
 * then ties the item to its thread: it sets pid, derives a title and builds quoted headers when
 * they are missing. The title, content and share methods build text for sharing, forwarding and
 * mailing. updateUnLeveled merges only the non-null identity fields from a freshly parsed copy.
 */
package com.dortaza.weism.data.messages;

import android.util.Pair;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.content.ContentInterfaces;
import com.dortaza.weism.data.content.Entity;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.posts.Post;
import com.dortaza.weism.data.smth.SmthHelper;
import com.dortaza.weism.util.Time;

import java.util.List;

public class Reply extends BaseContentItem implements ContentInterfaces.Sharable, ContentInterfaces.ForwardMailable,
		ContentInterfaces.Forwardable {

	private static final String TAG = Reply.class.getCanonicalName();

	// r stands for reply
	private String rid;

	// p stands for post
	private String pid = null;

	/**
	 * The thread's head post, which may be this same object. It is passed to the entity when
	 * content is formatted, and it supplies the title for sharing and forwarding.
	 */
	private Post post = null;
	/**
	 * The floor starts at 0 and the page at 1 until setFloor or setPage are called.
	 */
	private int floor = 0;
	private int page = 1;
	private Pair<Integer, Integer> pageNumberInfo;

	private long seq;

	private String arKey;
	/**
	 * Boxed so that null means "not known yet"; updateUnLeveled copies it only from a fresh copy
	 * that has a value.
	 */
	Boolean isTop;

	public Reply(String box, String id, String rid, String user, String title, long time) {
		super(box, id, user, title, time);

		this.rid = rid;
	}

	public void setpid(String pid) {
		this.pid = pid;
	}

	public String pid() {
		return pid;
	}

	public String rid() {
		return rid;
	}

	public void setrid(String rid) {
		this.rid = rid;
	}

	public int floor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	/**
	 * When the post's id differs from this id, this item is a reply. pid takes the post's id, a
	 * missing title comes from the post's title through the refer format, and an entity without
	 * headers gets three lines built from user, box, title and time. When the ids match, this is
	 * the head post and pid becomes its own id. The post must not be null, because its id is read
	 * first.
	 */
	public void setPost(Post post) {
		this.post = post;
		if (!post.id().equals(id())) {
			this.pid = post.id();
			if(title() == null){
				this.setTitle(titleInRefer(post.title()));
			}
			if(entity() != null && entity().headers == null) {
				String hd1 = App.getCurrentApplication().getString(R.string.reply_header_1);
				String hd2 = App.getCurrentApplication().getString(R.string.reply_header_2);
				String hd3 = App.getCurrentApplication().getString(R.string.reply_header_3);
				// The headers are built after the title is filled in, so the second header uses
				// the derived title rather than null.
				String[] headers = new String[] {String.format(hd1, user(), box()),
					String.format(hd2, title()), String.format(hd3, Time.defaultEnFormat(time()))};
				entity().setHeaders(headers);
			}
		} else {
			this.setpid(this.id());
		}
	}

	public int page() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	@Override
	protected CharSequence outputContent() {
		// Returns null until an entity is loaded; otherwise the entity formats its content with
		// the thread post as context.
		return entity() == null ? null : entity().getFormatedContent(post);
	}

	private String titleInRefer(String t) {
		String format = App.getCurrentApplication().getString(R.string.title_refer_format);
		return String.format(format, t);
	}

	@Override
	public String getTitleInRefer() {
		String t = title();
		// A title that already starts with "Re: " is returned as it is, and any other title goes
		// through the refer format; a null title stays null.
		if (t != null && !t.startsWith("Re: ")) {
			t = titleInRefer(t);
		}
		return t;
	}

	@Override
	public boolean isReplyable() {
		// A reply is possible only once the item has reached level 3 and has an id.
		return level() >= 3 && id() != null;
	}

	@Override
	public String getTitleInForward() {
		String t;
		// When this item is the thread's own post, the title is read from the post; otherwise this
		// reply's own title is used.
		if (post == this) {
			t = post.title();
		} else {
			t = title();
		}
		String format = App.getCurrentApplication().getString(R.string.title_forward_format);
		return String.format(format, t);
	}

	@Override
	public String getContentInForward() {
		return getContentForForward(false);
	}

	/**
	 * The mail flag picks the first line: a mail names the logged-in username and the board, while
	 * a repost names only the board. The entity then appends its forwardable text; without an
	 * entity, the result is just that first line.
	 */
	private String getContentForForward(boolean mail) {
		StringBuilder sb = new StringBuilder();
		String share = App.getCurrentApplication().getPreferences().getUsername();
		if (mail) {
			sb.append(String.format("【 以下内容由 %s 转寄于 %s 版 】\n", share, box()));
		} else {
			sb.append(String.format("【 以下文字转载自 %s 讨论区 】\n", box()));
		}

		if (entity() != null) {
			entity().provideForwardableContent(sb);
		}

		return sb.toString();
	}

	public void setSeq(long seq) {
		this.seq = seq;
	}

	public long seq() {
		return this.seq;
	}

	public List<Image> getImages() {
		return entity() == null ? null : entity().images;
	}

	@Override
	public String getShareContent() {

		// Content longer than 80 characters is cut to its first 80 and given "..."; for example,
		// 100 characters become 83. The title prefers the thread post's title when a post is set.
		String content = getFormattedContent().toString();
		if (content.length() > 80) {
			content = content.substring(0, 80) + "...";
		}
		String url = SmthHelper.getWWWPostUrl(this);
		String title = post == null ? title() : post.title();
		return App.getCurrentApplication().getString(R.string.share_format_content, box(), title, url, user(), content);
	}

	@Override
	public String getShareTitle() {
		String format = App.getCurrentApplication().getString(R.string.share_format_reply_title);
		return String.format(format, box(), title(), user());
	}

	@Override
	public boolean canShareView() {
		return true;
	}

	@Override
	public String getTitleInForwardMail() {
		String format = App.getCurrentApplication().getString(R.string.title_forwardm_format);
		return String.format(format, title());
	}

	@Override
	public String getContentInForwardMail() {
		return getContentForForward(true);
	}

	@Override
	protected long fetch(int level) {
		return SmthHelper.getInstance().getSinglePost(box(), id(),
				new SmthHelper.SmthSinglePostListener() {
					@Override
					public void onGetSinglePostDone(long seq, Status status, Reply reply) {
						if (status == Status.STATUS_OK) {
							Reply.this.onFetch(seq, status, reply);
						} else {
							if (status == Status.STATUS_NOT_EXISTS) {
								status = Status.STATUS_OK;
								Reply.this.setEntity(new Entity(R.string.error_post_not_exist));
							}
							Reply.this.onFetch(seq, status, Reply.this);
						}
					}
				});
	}

	public void setPageNumberInfo(Pair<Integer, Integer> pageNumberInfo) {
		this.pageNumberInfo = pageNumberInfo;
	}

	public Pair<Integer, Integer> getPageNumberInfo() {
		return pageNumberInfo;
	}

	public void setARKey(String key) {
		this.arKey = key;
	}

	public String arKey() {
		return this.arKey;
	}

	public Boolean isTop() {
		return isTop;
	}

	public void setIsTop(boolean isTop) {
		this.isTop = isTop;
	}

	@Override
	protected void updateUnLeveled(StagingObject fresh_) {
		super.updateUnLeveled(fresh_);
		if (fresh_ instanceof Reply) {
			Reply fresh = (Reply) fresh_;
			if (fresh.isTop != null) {
				isTop = fresh.isTop;
			}
			if (fresh.rid != null) {
				rid = fresh.rid;
			}
			if (fresh.pid != null) {
				pid = fresh.pid;
			}
		}
	}
}
