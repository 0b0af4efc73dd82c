/*
 * Holds the views of an outgoing merged-forward message row: the avatar, the bubble, a title and
 * three separate line TextViews. inflate builds R.layout.item_friend_chat_outgoing_merged_forward
 * and passes the root to bind. bind resolves each ID in order and returns a holder only when all
 * six exist. Otherwise it throws a NullPointerException naming the first missing ID, so callers
 * never receive a partly filled holder.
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

public final class ItemFriendChatOutgoingMergedForwardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivAvatar;

  @NonNull
  public final LinearLayout mergedForwardBubble;

  @NonNull
  public final TextView tvLine1;

  @NonNull
  public final TextView tvLine2;

  @NonNull
  public final TextView tvLine3;

  @NonNull
  public final TextView tvTitle;

  private ItemFriendChatOutgoingMergedForwardBinding(@NonNull LinearLayout rootView,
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
   * With no parent, the root's layout attributes from the XML are not turned into layout
   * parameters until the view is added somewhere.
   */
  @NonNull
  public static ItemFriendChatOutgoingMergedForwardBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendChatOutgoingMergedForwardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent here lets the inflater create matching layout parameters while leaving the
    // row unattached.
    View root = inflater.inflate(R.layout.item_friend_chat_outgoing_merged_forward, parent, false);
    // attachToParent set to true requires a non-null parent, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendChatOutgoingMergedForwardBinding bind(@NonNull View rootView) {
    int id;
    // Any break in this block jumps to the throw below, with id still holding the ID that was just
    // tried.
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

      // All three line views are required. If tvLine1 and tvLine2 resolve but tvLine3 does not,
      // bind throws and names tvLine3, and tvTitle is never checked.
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

      // The root must be a LinearLayout for this cast; any other type throws a ClassCastException
      // even after all six views were found.
      return new ItemFriendChatOutgoingMergedForwardBinding((LinearLayout) rootView, ivAvatar,
          mergedForwardBubble, tvLine1, tvLine2, tvLine3, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
