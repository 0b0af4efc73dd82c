/*
 * Binds the item_friend_chat_incoming_merged_forward layout: a LinearLayout root holding an
 * avatar, an inner LinearLayout and four text views, tvTitle and three numbered lines. Callers
 * either go through an inflate overload, which delegates to bind, or call bind directly on a root
 * they inflated themselves. Both paths end in a binding whose fields are all non-null, or in an
 * exception.
 */
package com.rennetro.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.rennetro.app.R;

public final class ItemFriendChatIncomingMergedForwardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  /**
   * Inner container found by id, not the root; getRoot returns rootView instead.
   */
  @NonNull
  public final LinearLayout mergedForwardBubble;

  /**
   * tvLine1 through tvLine3 are three independent fields, each needing its own id in the layout;
   * no count or list of lines is kept.
   */
  @NonNull
  public final TextView tvLine1;

  @NonNull
  public final TextView tvLine2;

  @NonNull
  public final TextView tvLine3;

  @NonNull
  public final TextView tvTitle;

  private ItemFriendChatIncomingMergedForwardBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView ivAvatar, @NonNull LinearLayout mergedForwardBubble,
      @NonNull TextView tvLine1, @NonNull TextView tvLine2, @NonNull TextView tvLine3,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.mergedForwardBubble = mergedForwardBubble;
    this.tvLine1 = tvLine1;
    this.tvLine2 = tvLine2;
    this.tvLine3 = tvLine3;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload; the result's root has no parent until the caller adds it.
   */
  @NonNull
  public static ItemFriendChatIncomingMergedForwardBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatIncomingMergedForwardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_friend_chat_incoming_merged_forward, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatIncomingMergedForwardBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // All six lookups share one id variable, reassigned before each call so that any break leaves
    // the failing id in it.
    missingId: {
      id = R.id.ivAvatar;
      ShapeableImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.mergedForwardBubble;
      LinearLayout mergedForwardBubble = ViewBindings.findChildViewById(rootView, id);
      if (mergedForwardBubble == null) {
        break missingId;
      }

      id = R.id.tvLine1;
      TextView tvLine1 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine1 == null) {
        break missingId;
      }

      id = R.id.tvLine2;
      TextView tvLine2 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine2 == null) {
        break missingId;
      }

      id = R.id.tvLine3;
      TextView tvLine3 = ViewBindings.findChildViewById(rootView, id);
      if (tvLine3 == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the cast requires rootView to be a
      // LinearLayout.
      return new ItemFriendChatIncomingMergedForwardBinding((LinearLayout) rootView, ivAvatar,
          mergedForwardBubble, tvLine1, tvLine2, tvLine3, tvTitle);
    }
    // Example: a layout lacking tvLine2 gets past ivAvatar, mergedForwardBubble and tvLine1, then
    // breaks with id set to R.id.tvLine2, reported as a package:id/tvLine2 name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
