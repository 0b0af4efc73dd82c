/*
 * Holds typed references to one outgoing video-message row: the avatar, the preview image, the
 * loading overlay and the video bubble frame, all under a LinearLayout root. The inflate overloads
 * build the row from the video layout and pass it to bind. bind checks the four ids in a fixed
 * order and throws on the first one it cannot find.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemFriendChatOutgoingVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final FrameLayout videoBubble;

  private ItemFriendChatOutgoingVideoBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivPreview,
      @NonNull FrameLayout loadingOverlay, @NonNull FrameLayout videoBubble) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivPreview = ivPreview;
    this.loadingOverlay = loadingOverlay;
    this.videoBubble = videoBubble;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatOutgoingVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload for rows that are not inflated into a container yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatOutgoingVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so that bind receives the row itself and not the parent; the
    // manual addView below does the attaching.
    View root = inflater.inflate(R.layout.item_friend_chat_outgoing_video, parent, false);
    // A true flag with a null parent throws on the addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatOutgoingVideoBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id tried, so the exit path can report it. If ivAvatar and ivPreview
    // are found but loadingOverlay is not, the exception names loadingOverlay and videoBubble is
    // never checked.
    missingId: {
      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivPreview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.videoBubble;
      FrameLayout videoBubble = ViewBindings.findChildViewById(rootView, id);
      if (videoBubble == null) {
        break missingId;
      }

      // Assumes the layout's root is a LinearLayout. Any other root type fails with a cast error
      // after all four lookups succeed.
      return new ItemFriendChatOutgoingVideoBinding((LinearLayout) rootView, ivAvatar, ivPreview,
          loadingOverlay, videoBubble);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
