/*
 * Binds the item_friend_chat_incoming_file layout to five typed child references plus its
 * LinearLayout root. Inflation and binding are split. inflate builds the tree and attaches it if
 * asked, then bind resolves every child id under that root. bind returns a binding only when all
 * five are present.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemFriendChatIncomingFileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fileBubble;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivFileIcon;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFileSize;

  /**
   * Private, so bind is the only way to get an instance, and every field has passed its null check
   * before it is set.
   */
  private ItemFriendChatIncomingFileBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout fileBubble, @NonNull ShapeableImageView ivAvatar,
      @NonNull ImageView ivFileIcon, @NonNull TextView tvFileName, @NonNull TextView tvFileSize) {
    this.rootView = rootView;
    this.fileBubble = fileBubble;
    this.ivAvatar = ivAvatar;
    this.ivFileIcon = ivFileIcon;
    this.tvFileName = tvFileName;
    this.tvFileSize = tvFileSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatIncomingFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatIncomingFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView afterwards keeps the layout parameters computed from
    // parent while leaving the attach decision to attachToParent.
    View root = inflater.inflate(R.layout.item_friend_chat_incoming_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatIncomingFileBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Labeled block: each null lookup breaks to the code after it and skips the return, so leaving
    // the block without returning always means a lookup failed.
    missingId: {
      id = R.id.fileBubble;
      LinearLayout fileBubble = ViewBindings.findChildViewById(rootView, id);
      if (fileBubble == null) {
        break missingId;
      }

      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.ivFileIcon;
      ImageView ivFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFileIcon == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      // Checked last, so if tvFileSize and an earlier id such as ivFileIcon are both absent, the
      // exception names ivFileIcon.
      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a root of any other type throws
      // ClassCastException even when every child was found.
      return new ItemFriendChatIncomingFileBinding((LinearLayout) rootView, fileBubble, ivAvatar,
          ivFileIcon, tvFileName, tvFileSize);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
