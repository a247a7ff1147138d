/*
 * Shows a user's avatar in an ImageView. If the user record is below level 3, it first shows the
 * default face and asks the record to complete to level 3, then loads the avatar once that
 * succeeds. A user with no avatar URL gets a per-user default image.
 */
package com.dortaza.weism.controller;

import android.graphics.Color;
import android.widget.ImageView;

import com.dortaza.weism.R;
import com.dortaza.weism.data.basic.StagingObject;
import com.dortaza.weism.data.basic.Status;
import com.dortaza.weism.data.user.User;
import com.dortaza.weism.data.user.UserManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AvatarLoader {
  private ImageView mImageView;
  private User mUser;
  /**
   * Sequence number returned by the pending complete request, or -1 before any request is made.
   */
  private long mSeq;

  public AvatarLoader(ImageView imageView, String user) {
    mImageView = imageView;
    mUser = UserManager.getInstance().getUser(user);
    mSeq = -1;
  }

  public void load() {
    mImageView.setBackgroundColor(Color.TRANSPARENT);
    if (mUser.level() >= 3) {
      load_();
    } else {
      mImageView.setImageResource(R.drawable.face_default_n);
      mSeq = mUser.complete(3, new StagingObject.StagingListener() {
        @Override
        public void onComplete(long seq, Status status, StagingObject object) {
          // Only a successful callback whose seq is 0 or matches the stored request loads the
          // image. A failed completion leaves the default face in place.
          if ((seq == 0 || seq == mSeq) && status == Status.STATUS_OK) {
            load_();
          }
        }
      });
    }
  }

  private void load_() {
    String url = mUser.avatarUrl();
    // With no URL, nothing is fetched and Utils picks a default avatar for this user.
    if (url != null) {
      ImageLoader.getInstance().displayImage(url, mImageView);
    } else {
      mImageView.setImageResource(Utils.getUserDefaultAvatar(mUser));
    }
  }
}
