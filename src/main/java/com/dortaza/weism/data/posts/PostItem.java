/*
 * Holds one outgoing post, mail or message task and passes it between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must handle the same fields in the same
 * order, while copy and clone make a task with its own image list. needSave compares an edited
 * task with a backup to decide whether it must be stored again, and getQuickReplyItem builds a
 * compose task from an existing content item.
 */
package com.dortaza.weism.data.posts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dortaza.weism.data.basic.BaseContentItem;
import com.dortaza.weism.data.content.Image;
import com.dortaza.weism.data.messages.Mail;
import com.dortaza.weism.data.messages.Msg;
import com.dortaza.weism.data.messages.Refer;
import com.dortaza.weism.data.messages.Reply;
import com.dortaza.weism.data.smth.SendManager;

import java.util.ArrayList;

public class PostItem implements Parcelable {
    public String title;
    public int dbid;
    public SendManager.PostType sendType; // 最终的发送类型
    public SendManager.PostType sourceType; // 来源类型
    public SendManager.PostAction action; // 操作类型
    public String content;
    public String owner; // 最开始的作者
    public String recipients; // 发送目的地，例如板块名称或用户id
    public String box;
    public String id;
    public String user; // 当前回复的用户，可能是引用
    public String msg;
    public ArrayList<Image> images; // 可以支持多张图片
    public int imageIdx; // 图片上传index
    public long time;
    public SendManager.PostStatus status; // 发送状态

    /**
     * Required by Parcelable; createFromParcel hands the parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<PostItem> CREATOR = new Parcelable.Creator() {
        @Override
        public PostItem createFromParcel(Parcel source) {
            PostItem task = new PostItem(source);
            return task;
        }

        @Override
        public PostItem[] newArray(int size) {
            return new PostItem[size];
        }

    };

    /**
     * images is never null after construction, which needSave and writeToParcel rely on when they
     * call images.size().
     */
    public PostItem() {
        images = new ArrayList<Image>();
        imageIdx = 0;
        status = SendManager.PostStatus.SENDING;
    }

    public static PostItem clone(PostItem task) {
        PostItem task_ = new PostItem();
        task_.copy(task);
        return task_;
    }

    /**
     * images gets a new list holding the same Image objects, so adding or removing images on one
     * task leaves the other's list unchanged.
     */
    public void copy(PostItem task) {
        sendType = task.sendType;
        sourceType = task.sourceType;
        action = task.action;
        title = task.title;
        content = task.content;
        recipients = task.recipients;
        box = task.box;
        user = task.user;
        id = task.id;
        images = new ArrayList<Image>(task.images);
        imageIdx = task.imageIdx;
        status = task.status;
        msg = task.msg;
        time = task.time;
        this.dbid = task.dbid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(sendType);
        dest.writeSerializable(sourceType);
        dest.writeSerializable(action);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(recipients);
        dest.writeString(box);
        dest.writeString(user);
        dest.writeString(id);
        Image[] array = new Image[images.size()];
        int i = 0;
        for (Image img : images) {
            array[i++] = img;
        }
        dest.writeParcelableArray(array, flags);
        dest.writeInt(imageIdx);
        dest.writeSerializable(status);
        dest.writeString(msg);
        dest.writeLong(time);
        dest.writeInt(dbid);
    }

    public PostItem(Parcel in) {
        sendType = (SendManager.PostType) in.readSerializable();
        sourceType = (SendManager.PostType) in.readSerializable();
        action = (SendManager.PostAction) in.readSerializable();
        title = in.readString();
        content = in.readString();
        recipients = in.readString();
        box = in.readString();
        user = in.readString();
        id = in.readString();
        // Image's class loader is passed so the array elements can be rebuilt as Image objects,
        // which the loop then casts back into a list.
        Parcelable[] array = in.readParcelableArray(Image.class.getClassLoader());
        images = new ArrayList<Image>();
        for (Parcelable p : array) {
            images.add((Image) p);
        }
        imageIdx = in.readInt();
        status = (SendManager.PostStatus) in.readSerializable();
        msg = in.readString();
        time = in.readLong();
        dbid = in.readInt();
    }

    /**
     * A dbid of zero or below means the task was never stored, and it is worth saving only if it
     * has content, a title or an image; bak is not read then. For a stored task bak must be
     * non-null, and a change in the image set resets imageIdx to 0 before returning true, so
     * uploading starts again from the first image.
     */
    public static boolean needSave(PostItem item, PostItem bak) {
        if (item.dbid <= 0) {
            return !TextUtils.isEmpty(item.content) || !TextUtils.isEmpty(item.title) || item.images.size() > 0;
        }
        if (item.images.size() != bak.images.size()) {
            item.imageIdx = 0;
            return true;
        }
        // Membership uses indexOf, so images are matched by equals and a mere change of order
        // counts as no change.
        for (Image img : item.images) {
            if (bak.images.indexOf(img) < 0) {
                item.imageIdx = 0;
                return true;
            }
        }
        if (!TextUtils.equals(item.title, bak.title) || !TextUtils.equals(item.content, bak.content)) {
            return true;
        }
        // A recipient change matters only when there is text: a stored task with empty title and
        // content, unchanged images and new recipients gives false.
        if ((!TextUtils.isEmpty(item.content) || !TextUtils.isEmpty(item.title)) && !TextUtils.equals(item.recipients, bak.recipients)) {
            return true;
        }
        return false;
    }

    /**
     * Branches are tested in order and the first match wins, so any Reply, a Post included, is
     * answered as a board post. Refer uses its board and its rid as the id. Mail and Msg go back
     * to the item's user, and Msg gets the raw title and empty content. Other item types give
     * null.
     */
    public static PostItem getQuickReplyItem(BaseContentItem item) {
        PostItem task = new PostItem();
        task.action = SendManager.PostAction.COMPOSE;
        task.owner = item.user();
        task.user = item.user();
        task.box = item.box();
        task.id = item.id();
        if (item instanceof Reply) {
            task.recipients = item.box();
            task.sendType = task.sourceType = SendManager.PostType.POST;
            task.title = item.getTitleInRefer();
            task.content = item.getContentInRefer();
        } else if (item instanceof Refer) {
            task.recipients = ((Refer) item).board();
            task.sendType = task.sourceType = SendManager.PostType.POST;
            task.title = item.getTitleInRefer();
            task.content = item.getContentInRefer();
            task.id = ((Refer) item).rid();
        } else if (item instanceof Mail) {
            task.recipients = item.user();
            task.sendType = task.sourceType = SendManager.PostType.MAIL;
            task.title = item.getTitleInRefer();
            task.content = item.getContentInRefer();
        } else if (item instanceof Msg) {
            task.recipients = item.user();
            task.sendType = task.sourceType = SendManager.PostType.MSG;
            task.title = item.getRawTitle();
            task.content = "";
        } else {
            task = null;
        }
        return task;
    }
}
