/*
 * Binds the item_friend_chat_incoming_video layout to typed fields: a LinearLayout root with an
 * avatar, an ImageView preview and a FrameLayout container. inflate feeds its root to bind. bind
 * finds the three children by id and either builds the binding or throws naming the first missing
 * one.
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

public final class ItemFriendChatIncomingVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final ImageView ivPreview;

  /**
   * Held as a FrameLayout, matching the type looked up under R.id.videoBubble; it is a child of
   * rootView, not the root.
   */
  @NonNull
  public final FrameLayout videoBubble;

  /**
   * Private constructor; the fields are assigned once and never change, so the binding refers to
   * one view tree for its lifetime.
   */
  private ItemFriendChatIncomingVideoBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView ivAvatar, @NonNull ImageView ivPreview,
      @NonNull FrameLayout videoBubble) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivPreview = ivPreview;
    this.videoBubble = videoBubble;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendChatIncomingVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatIncomingVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent with attach set to false; the explicit addView below is the only
    // place the root is attached.
    View root = inflater.inflate(R.layout.item_friend_chat_incoming_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatIncomingVideoBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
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

      id = R.id.videoBubble;
      FrameLayout videoBubble = ViewBindings.findChildViewById(rootView, id);
      if (videoBubble == null) {
        break missingId;
      }

      return new ItemFriendChatIncomingVideoBinding((LinearLayout) rootView, ivAvatar, ivPreview,
          videoBubble);
    }
    // If only videoBubble is absent, ivAvatar and ivPreview resolve first and the message ends in
    // a package:id/videoBubble name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
