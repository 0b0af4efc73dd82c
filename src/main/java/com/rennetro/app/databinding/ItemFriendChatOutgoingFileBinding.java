/*
 * Holds the views of an outgoing file message row: the file bubble, avatar, file icon, file name
 * and file size. inflate builds R.layout.item_friend_chat_outgoing_file and passes the root to
 * bind. bind searches for each required ID in turn and builds the holder only when all five are
 * present. Otherwise it throws a NullPointerException naming the first ID it could not find.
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

/**
 * All public fields are final and never null once built, so callers can read them directly after
 * bind returns.
 */
public final class ItemFriendChatOutgoingFileBinding implements ViewBinding {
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
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ItemFriendChatOutgoingFileBinding(@NonNull LinearLayout rootView,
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
  public static ItemFriendChatOutgoingFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatOutgoingFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only to shape layout parameters; attaching is left to
    // the check below.
    View root = inflater.inflate(R.layout.item_friend_chat_outgoing_file, parent, false);
    // Attaching requires a non-null parent; otherwise addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatOutgoingFileBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to the ID it tried, so the
    // exception names exactly that view. For example, a missing tvFileName stops the search before
    // tvFileSize is checked.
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

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      // Casting the root requires it to be a LinearLayout; a different root type throws a
      // ClassCastException after all five lookups succeed.
      return new ItemFriendChatOutgoingFileBinding((LinearLayout) rootView, fileBubble, ivAvatar,
          ivFileIcon, tvFileName, tvFileSize);
    }
    // getResourceName turns the numeric ID into its full resource name for a readable failure
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
